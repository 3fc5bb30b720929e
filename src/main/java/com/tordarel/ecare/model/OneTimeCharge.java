package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable one-time charge with amount and VAT as doubles, a type string and an effective date
 * string.
 */
public class OneTimeCharge implements Serializable {

    public double mAmount;
    public String mType;
    public double mVat;
    public String oneTimeChargesEffectiveDate;

    /**
     * Leaves amount and VAT at 0.0 and both strings null.
     */
    public OneTimeCharge() {

    }

    public OneTimeCharge(double mAmount, String mType, double mVat,String oneTimeChargesEffectiveDate) {

        this.mAmount = mAmount;
        this.mType = mType;
        this.mVat = mVat;
        this.oneTimeChargesEffectiveDate = oneTimeChargesEffectiveDate;
    }
}
