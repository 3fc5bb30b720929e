/*
 * Text helpers that trim leading zeros, apply sentence case and shrink part of a string with a
 * size span.
 */
package com.tordarel.ecare.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

public class StringUtils {

    private StringUtils() {
        // empty
    }

    public static String trimLeadingZeros(String s) {
        // Removes every leading zero: "0070" gives "70" and "000" gives an empty string.
        return s.replaceFirst("^0*", "");
    }

    public static String toSentenceCase(String text) {
        // Null or empty input returns an empty string.
        if (text != null && text.length() > 0) {
            String firstLetter = Character.toString(text.charAt(0));
            String otherLetters = text.substring(1).toLowerCase();
            return firstLetter.toUpperCase() + otherLetters;
        }
        return "";
    }

    public static SpannableStringBuilder getSmallSpan(String value, String smallText, int textSizeInPx) {
        // Only the first occurrence of smallText gets the span, and smallText must occur in value,
        // since indexOf otherwise returns -1. The true flag makes the span read the size as dp.
        int startIndexOfSmallText = value.indexOf(smallText);
        int lastIndexOfSmallText = startIndexOfSmallText + smallText.length();
        SpannableStringBuilder spannableString = new SpannableStringBuilder(value);
        spannableString.setSpan(new AbsoluteSizeSpan(textSizeInPx, true), startIndexOfSmallText, lastIndexOfSmallText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


}
