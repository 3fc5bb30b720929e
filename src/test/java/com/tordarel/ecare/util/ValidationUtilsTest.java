/*
 * Fixes which inputs ValidationUtils accepts and rejects, testing the recharge amount at both ends
 * of its range.
 */
package com.tordarel.ecare.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input rules that the recharge, payment, voucher and lock-code screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidationUtilsTest {

    @Test
    public void msisdnNeedsNationalOrInternationalPrefixAndLength() {
        // Both accepted forms carry the same eight digits after the prefix 389 or 0.
        assertTrue(ValidationUtils.isMsisdnValid("38970012345"));
        assertTrue(ValidationUtils.isMsisdnValid("070012345"));
        // One digit too many is rejected.
        assertFalse(ValidationUtils.isMsisdnValid("0700123456"));
        // Right length but starting with neither 389 nor 0, so it is rejected.
        assertFalse(ValidationUtils.isMsisdnValid("48970012345"));
        assertFalse(ValidationUtils.isMsisdnValid(null));
    }

    @Test
    public void rechargeAmountIsBoundedButPaymentOnlyPositive() {
        // Recharge amounts must lie from 100 to 1000 inclusive, so 99 and 1001 fail.
        assertTrue(ValidationUtils.isAmountToPayValid("100", "recharge"));
        assertTrue(ValidationUtils.isAmountToPayValid("1000", "recharge"));
        assertFalse(ValidationUtils.isAmountToPayValid("99", "recharge"));
        assertFalse(ValidationUtils.isAmountToPayValid("1001", "recharge"));
        // For "bill" only a whole number above zero is needed: 1 passes, 0 and 12.5 fail.
        assertTrue(ValidationUtils.isAmountToPayValid("1", "bill"));
        assertFalse(ValidationUtils.isAmountToPayValid("0", "bill"));
        assertFalse(ValidationUtils.isAmountToPayValid("12.5", "bill"));
    }

    @Test
    public void codesAndNames() {
        // Exactly four characters, all digits: a letter or a fifth digit fails.
        assertTrue(ValidationUtils.stringContainsOnlyFourDigits("0420"));
        assertFalse(ValidationUtils.stringContainsOnlyFourDigits("04a0"));
        assertFalse(ValidationUtils.stringContainsOnlyFourDigits("04201"));
        // A voucher code of 14 digits passes and one of 13 fails.
        assertTrue(ValidationUtils.isVoucherCodeValid("12345678901234"));
        assertFalse(ValidationUtils.isVoucherCodeValid("1234567890123"));
        assertTrue(ValidationUtils.isEmailValid("ana@mail.example"));
        assertFalse(ValidationUtils.isEmailValid("ana.mail.example"));
        // "Al" has exactly two characters, which is not more than 2.
        assertFalse(ValidationUtils.isStirngLengtHigherThan2("Al"));
    }
}
