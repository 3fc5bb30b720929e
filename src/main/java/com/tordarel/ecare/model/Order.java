package com.tordarel.ecare.model;

/**
 * Public string fields for one web shop order: order id, mmName, msisdn, customer first and last
 * name, contact phone, address name, number and city, entry date and status. All are null until
 * assigned.
 */
public class Order {

    public String webShopOrderId;
    public String mmName;
    public String msisdn;
    public String customerFirstName;
    public String customerLastName;
    public String customerContactPhone;
    public String addressName;
    public String addressNumber;
    public String addressCity;
    public String dateEntered;
    public String statusOrder;
}
