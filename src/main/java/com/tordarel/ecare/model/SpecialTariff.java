/*
 * Carries a special tariff's id, display name, description and the ValidDate it applies until.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

public class SpecialTariff implements Serializable {

    // Fields
    public String tariffID;
    public String specialTariffName;
    public String specialTariffDescription;
    public  ValidDate validTillDate;
}
