/*
 * Models a bill summary as four itemised lists, a total per list and an overall total. The totals
 * are plain fields set separately; nothing here computes them from the lists. Traffic is grouped
 * by category name through getOrCreateAndAddTrafficCategory.
 */
package com.tordarel.ecare.model;

import java.util.ArrayList;

public class SummaryBill {

    public ArrayList<Discount> mDiscounts;
    public ArrayList<OneTimeCharge> mOneTimeCharges;
    public ArrayList<TrafficCategory> mTraffic;
    public ArrayList<MonthlyFeeItem> mMonthlyFees;

    public double mSummaryTotal;
    public double mDiscountTotal;
    public double mOneTimeChargesTotal;
    public double mTrafficTotal;
    public double mMonthlyFeeTotal;

    /**
     * All four lists start empty, so callers can iterate them without null checks.
     */
    public SummaryBill() {
        super();
        mDiscounts = new ArrayList<>();
        mOneTimeCharges = new ArrayList<>();
        mTraffic = new ArrayList<>();
        mMonthlyFees = new ArrayList<>();
    }

    public TrafficCategory getOrCreateAndAddTrafficCategory(String category) {
        // Runs a linear search for the first category whose stored name equals the argument; since
        // the stored name is the receiver of equals, each stored category needs a non-null name.
        // If none matches, an empty category is appended and returned, so two calls with "Data"
        // return the same object.
        TrafficCategory result = null;
        for(int i = 0; i < mTraffic.size(); i++) {
            TrafficCategory tempCategory = mTraffic.get(i);
            if(tempCategory.mCategoryName.equals(category)) {
                result = tempCategory;
                break;
            }
        }

        if(result == null) {
            result = new TrafficCategory();
            result.mCategoryName = category;
            mTraffic.add(result);
        }

        return result;
    }

    public static class Discount {

        public String mType;
        public double mAmount;
    }

    public static class OneTimeCharge {

        public String mType;
        public double mAmount;
        public double mVat;
    }

    public static class TrafficCategory {

        public String mCategoryName;
        public ArrayList<TrafficItem> mTrafficItems = new ArrayList<>();
    }

    public static class TrafficItem {

        public String mLabel;
        public double mAmount;
        public String mTotalUnits;
        public String mUnit;
        public int mEventCount;
    }

    public static class MonthlyFeeItem {

        public String mType;
        public double mAmount;
        public double mVat;
    }
}
