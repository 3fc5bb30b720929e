/*
 * Describes a store location read from JSON and exposes it as a map cluster item. A clustering map
 * can place it by its coordinates and label it by store type, with the store id as snippet.
 */
package com.tordarel.ecare.model;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.tordarel.ecare.App;

import java.io.Serializable;

public class Store implements ClusterItem,Serializable {

    // JSON Fields
    public String mCity;
    public String mAddress;
    public String mPhone;
    public String mWorkingHours;
    public String mName;
    /**
     * Coordinates are kept as strings and are parsed again on every getPosition call.
     */
    public String mLatitude;
    public String mLongitude;
    public String mStoreId;
    public String mStoreType;
    public String mDistance;
    public String mDescription;
    public String mResourceURL;
    // Calculated Field
    public boolean isOpen;

    public String mWeekDaysStart;
    public String mWeekDaysEnd;
    public String mWeekendStart;
    public String mWeekendEnd;

    public  String  saturdayWorkingPeriod;
    public  String  sundayWorkingPeriod;
    public  String  workingDuringHolidays;
    public    String  workingWeekWorkPeriod;

    public String getWorkingHours(Application app) {
        // Rebuilds and overwrites mWorkingHours on each call from the four start/end fields and
        // two looked-up labels. app must be an App, or the cast throws. Example: weekday 09:00 to
        // 17:00 and weekend 10:00 to 14:00 give "<label> 09:00 - 17:00", a newline, then "<label>
        // 10:00-14:00".
        mWorkingHours = ((App) app).getString("working_hour_week_day") + " " + mWeekDaysStart + " - " + mWeekDaysEnd + "\n" + ((App) app).getString("working_hour_weekends") + " " + mWeekendStart + "-" + mWeekendEnd;
        return mWorkingHours;
    }

    @Override
    public LatLng getPosition() {
        // Double.valueOf throws NumberFormatException for non-numeric text and
        // NullPointerException for null, so both coordinates must be set before this is called.
        return new LatLng(Double.valueOf(mLatitude), Double.valueOf(mLongitude));
    }

    @Override
    public String getTitle() {
        return mStoreType;
    }

    @Override
    public String getSnippet() {
        return mStoreId;
    }
}
