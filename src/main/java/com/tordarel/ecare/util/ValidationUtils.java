package com.tordarel.ecare.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Various validation checks.
 */
public class ValidationUtils {

    /**
     * Check if MSISDN, given as a string, is well formed for the National parts of the application
     * meaning that it can be 0700xxxxx or 389700xxxxx.
     *
     * @param MSISDN MSISDN checked
     * @return true in case of validation proceeds
     */
    public static boolean isMsisdnValid(String MSISDN) {
        // Only length and prefix are checked, not that the characters are digits. For example
        // "38970012345" (11 characters) and "070012345" (9 characters) pass.
        if (MSISDN == null) {
            return false;
        }

        if (MSISDN.length() == 11 && MSISDN.startsWith("389")){
            return true;
        } else return MSISDN.length() == 9 && MSISDN.startsWith("07");
    }

    /**
     * Validate if input amount to pay is within limits for two cases:
     * 1) amount to pay (payment)
     * 2) amount to recharge.
     *
     * @param amount amount
     * @param type   type of the amount expected
     * @return true if is within limit, false otherwise
     */
    public static boolean isAmountToPayValid(String amount, String type) {
        boolean result = false;
        try {
            // Non-numeric, decimal or null input throws NumberFormatException, which leaves the
            // result false.
            long am = Long.parseLong(amount);
            if (type.equals("recharge")) {
                // Recharge accepts 100 to 1000 inclusive. Any other type accepts 1 or more. A null
                // type throws.
                result = am > 99 && am < 1001;
            } else {
                result = am >= 1;
            }
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Check contract password to be proper.
     *
     * @param password given contract password
     * @return true if it's well formed
     */
    public static boolean isContractPasswordWellFormed(String password) {
        return password != null && password.length() > 0;
    }

    public final static boolean isEmailValid(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Only ASCII '0' to '9' count. A null argument throws.
     */
    public static boolean stringContainsOnlyFourDigits(String string) {
        if (string.length() != 4)
            return false;
        for (int i = 0; i < 4; i++)
            if (string.charAt(i) < '0' || string.charAt(i) > '9')
                return false;
        return true;
    }

    /**
     * Check voucher code. It must be 14 characters long.
     *
     * @param code code
     * @return true if it is fourteen characters long
     */
    public static boolean isVoucherCodeValid(String code) {
        // Only the length is checked. A null code throws.
        return code.length() == 14;
    }

    /**
     * validation needed for setting name and surname in order to have more than
     * 2 characters in the length
     *
     * @param myString string to check
     * @return true if it passes test
     */
    public static boolean isStirngLengtHigherThan2(String myString) {
        // Requires at least 3 characters. Null or empty gives false.
        if (!TextUtils.isEmpty(myString) && myString.length() > 2) {
            return true;
        }
        return false;
    }

    /**
     * Only static helpers; instances are not meant to be created.
     */
    private ValidationUtils() {
    }
}
