/*
 * Holds one promotional option with display, charge and promotion flags. Its name and description
 * getters treat the stored text as a key into the application's string lookup and return the
 * looked-up text when it is usable.
 */
package com.tordarel.ecare.model;

import com.tordarel.ecare.App;

import java.io.Serializable;

public class PromoPackage implements Serializable {

    private boolean show;


    private String optionId;
    private String optionNam;
    private String desc;
    private boolean charge;
    private boolean promotion;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getOptionNam() {
        // The stored value is passed to App.getApplication().getString. If that result contains
        // "missing", the raw stored value is returned instead. A null value is returned as null
        // with no lookup, and on success the lookup runs twice.
        if(optionNam != null && !App.getApplication().getString(optionNam).contains("missing")){
            return App.getApplication().getString(optionNam);
        }
        return optionNam;
    }

    public void setOptionNam(String optionNam) {
        this.optionNam = optionNam;
    }

    public String getDesc() {
        // Uses the same key-or-raw-text fallback as getOptionNam, applied to the description.
        if(desc != null && !App.getApplication().getString(desc).contains("missing")){
            return App.getApplication().getString(desc);
        }
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isCharge() {
        return charge;
    }

    public void setCharge(boolean charge) {
        this.charge = charge;
    }

    public boolean isPromotion() {
        return promotion;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }
}
