package com.tordarel.ecare.model;

/**
 * Concrete Offer built from text, link and image strings. The fields are public, so they can be
 * changed after construction, and each getter returns the current field value.
 */
public class BannerOffer extends Offer {

    public String offerText;
    public String offerLink;
    public String offerImage;

    public BannerOffer(String offerText, String offerLink, String offerImage) {
        this.offerText = offerText;
        this.offerLink = offerLink;
        this.offerImage = offerImage;
    }

    /**
     * Implements the abstract getters of Offer directly from the fields, with no defaults or
     * checks.
     */
    @Override
    public String getOfferText() {
        return offerText;
    }

    @Override
    public String getOfferImage() {
        return offerImage;
    }

    @Override
    public String getOfferLink() {
        return offerLink;
    }
}
