/*
 * Holds one trade record with ban, msisdn, product id and description, entry date and deductedgb,
 * all as strings.
 */
package com.tordarel.ecare.model;

public class TradeHistory {

    public String ban;
    public String msisdn;
    public String productid;
    public String productdescription;
    public String dateentered;
    public String deductedgb;
}
