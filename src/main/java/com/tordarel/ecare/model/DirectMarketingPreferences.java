package com.tordarel.ecare.model;

/**
 * hasGivenConsent is a boxed Boolean that starts null, so it has three states, and unboxing it
 * while null throws.
 */
public class DirectMarketingPreferences {

    public String msisdn;
    public String date;
    public Boolean hasGivenConsent;

}
