package com.tordarel.ecare.model;

/**
 * Abstract base declaring getters for offer text, image and link; BannerOffer implements them from
 * its own fields.
 */
public abstract class Offer {
    public abstract String getOfferText();

    public abstract String getOfferImage();

    public abstract String getOfferLink();
}
