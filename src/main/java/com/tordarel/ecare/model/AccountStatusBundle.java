package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable record of one bundle, with used and maximum values kept as strings next to its
 * title, description, unit and validity.
 */
public class AccountStatusBundle implements Serializable {

    public String bundleTitle;
    public String bundledescription;
    public String bundleUnit;
    public ValidDate bundleValidity;
    public String usedValue;
    public String maxValue;
}
