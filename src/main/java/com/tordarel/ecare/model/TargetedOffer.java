/*
 * Adapts a targeted offer to Offer: the image comes from imageKey, while the text and link are
 * always empty strings.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

public class TargetedOffer extends Offer implements Serializable {

    /**
     * These shared constants are static but not final, so any code can reassign them.
     */
    public static String ADDON = "addon";
    public static String RENEWAL = "renewal";

    public int mSelected;

    public String id;
    public String name;
    public String description;
    public String imageKey;

    public String offerName;
    public String offerType;
    public String offerBPO;

    @Override
    public String getOfferText() {
        return "";
    }

    @Override
    public String getOfferImage() {
        return imageKey;
    }

    @Override
    public String getOfferLink() {
        return "";
    }
}
