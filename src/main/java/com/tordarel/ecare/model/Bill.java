package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable bill record. It holds ids, the cycle month and year as strings, the period start
 * and due date, the bill and open amounts, and paid and payable flags.
 */
public class Bill implements Serializable {

    public String mBillId;
    public String mBenId;
    public String mCycleRunMonth;
    public String mCycleRunYear;
    public Date mFromPeriod;
    public Date mDueDateToPay;
    public double billAmount;
    public boolean mIsPaid;
    public boolean mIsPossibleToPay;
    public String mInvoiceId;
    public double billOpenAmount;

    /**
     * Creates both dates, which are this package's Date type, so callers can set their parts
     * without null checks; amounts start at 0.0 and flags at false.
     */
    public Bill() {
        mFromPeriod = new Date();
        mDueDateToPay = new Date();
    }
}
