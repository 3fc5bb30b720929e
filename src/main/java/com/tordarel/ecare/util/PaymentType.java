/*
 * Four constants naming payment kinds: two bill variants and two PGW recharge variants.
 */
package com.tordarel.ecare.util;

public enum PaymentType {
    BILL_FROM_ACCOUNT,
    BILL_FROM_BILLS,
    RECHARGE_PGW,
    ACCOUNT_RECHARGE_PGW

}
