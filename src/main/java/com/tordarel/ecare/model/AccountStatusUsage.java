/*
 * Holds one usage line: item, event count, total units and unit as strings, an amount as a double,
 * and an effective date string. Accessors drop the "m" prefix that the fields carry, and the full
 * constructor fills every field in one call.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

public class AccountStatusUsage implements Serializable {

    /**
     * A plain string, not a Date object, so any parsing or formatting is left to callers.
     */
    private String effectiveDate;

    private String mItem;
    private String mEvents;
    private String mTotalUnits;
    private String mUnit;
    /**
     * The only numeric field here; events and total units stay strings even when they hold
     * numbers.
     */
    private double mAmount;

    public String getItem() {
        return mItem;
    }

    public void setItem(String mItem) {
        this.mItem = mItem;
    }

    public String getEvents() {
        return mEvents;
    }

    public void setEvents(String mEvents) {
        this.mEvents = mEvents;
    }

    public String getTotalUnits() {
        return mTotalUnits;
    }

    public void setTotalUnits(String mTotalUnits) {
        this.mTotalUnits = mTotalUnits;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String mUnit) {
        this.mUnit = mUnit;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double mAmount) {
        this.mAmount = mAmount;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * Leaves every string null and the amount at 0.0, for callers that fill the object through
     * setters.
     */
    public AccountStatusUsage(){
    }

    /**
     * Sets the item, events, units, unit, amount and effective date in one call.
     */
    public AccountStatusUsage(String item, String events, String totalUnits, String unit, double amount,String effectiveDate) {
        this.mItem = item;
        this.mEvents = events;
        this.mTotalUnits = totalUnits;
        this.mUnit = unit;
        this.mAmount = amount;
        this.effectiveDate = effectiveDate;
    }
}
