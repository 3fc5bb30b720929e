/*
 * Holds a subscriber's id, type, customer segment and isFixed flag.
 */
package com.tordarel.ecare.model;

public class SubscriberInfo {

    public String subscriberId;
    public String subscriberType;
    public String customerSegment;
    public boolean isFixed;
}
