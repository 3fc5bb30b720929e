/*
 * Records one recharge as a date, a type label and an integer amount.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

public class RechargeEntry implements Serializable {

    // Fields
    public Date mDate = new Date();
    public String mRechargeType;
    public int mRechargeAmount;
}
