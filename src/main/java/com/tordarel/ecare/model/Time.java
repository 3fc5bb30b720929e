/*
 * Holds a time as three strings and prints them separated by colons.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.Locale;

public class Time implements Serializable {

    // Fields
    public String mHour;
    public String mMinute;
    public String mSecond;

    @Override
    public String toString() {
        // Values are not padded, so "9", "5", "0" prints "9:5:0".
        return String.format(Locale.US, "%s:%s:%s", mHour, mMinute, mSecond);
    }
}
