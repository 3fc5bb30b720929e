/*
 * Holds one tariff option, with public fields mirrored by getters. Only the promotion text,
 * promotion list and expanded flag have setters, so those are the values meant to change after
 * construction.
 */
package com.tordarel.ecare.model;

public class TariffOptions {

    // Fields

    public String tariffId;
    public String productId;
    public String tariffName;
    public String description;
    public String price;
    public String addPromotions;
    /**
     * The no-argument constructor leaves this false and all strings null.
     */
    public boolean expanded;
    public String promotionsList;

    public TariffOptions() {
    }

    /**
     * Parameter order differs from field order: promotionsList comes seventh, before expanded.
     * Callers passing arguments by position must put the list string before the flag.
     */
    public TariffOptions(String tariffId, String productId, String tariffName, String description, String price, String addPromotions, String promotionsList, boolean expanded) {
        this.tariffId = tariffId;
        this.productId = productId;
        this.tariffName = tariffName;
        this.description = description;
        this.price = price;
        this.addPromotions = addPromotions;
        this.promotionsList = promotionsList;
        this.expanded = expanded;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getAddPromotions() {
        return addPromotions;
    }

    public void setAddPromotions(String addPromotions) {
        this.addPromotions = addPromotions;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getPromotionsList() {
        return promotionsList;
    }

    public void setPromotionsList(String promotionsList) {
        this.promotionsList = promotionsList;
    }
}
