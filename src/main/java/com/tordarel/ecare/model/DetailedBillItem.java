package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable row of a detailed bill. It holds a date, time and duration, category, dialed APN,
 * provider, and volume, unit and amount as strings. Three flags are paired with the date, time and
 * duration.
 */
public class DetailedBillItem implements Serializable {

    public Date mDate;
    public Time mTime;
    public Time mDuration;
    public String mCategory;
    public String mDialedApn;
    public String mProvider;
    public String mVolume;
    public String mUnit;
    public String mAmount;
    public boolean mHasDate;
    public boolean mHasTime;
    public boolean mHasDuration;

    /**
     * Creates the date and both Time objects so callers can fill their parts directly; all three
     * flags start false.
     */
    public DetailedBillItem() {
        mDate = new Date();
        mTime = new Time();
        mDuration = new Time();

    }

}
