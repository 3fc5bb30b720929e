package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable number entry with a fixed-line flag, tariff and installation address, all public.
 * The three argument constructors set the number and flag, then add tariff and finally address.
 * Fields a constructor omits stay null.
 */
public class MsisdnObject implements Serializable {

    public String mMsisdn;
    public String tariff;
    public boolean isFixed;
    public String installationAddress;


    public String getInstallationAddress() {
        return installationAddress;
    }

    public void setInstallationAddress(String installationAddress) {
        this.installationAddress = installationAddress;
    }

    public MsisdnObject() {
    }

    /**
     * Tariff and installation address stay null with this constructor.
     */
    public MsisdnObject(String msisdn, boolean isFixed) {
        this.mMsisdn = msisdn;
        this.isFixed = isFixed;
    }
    /**
     * Installation address stays null with this constructor.
     */
    public MsisdnObject(String msisdn, boolean isFixed,String tariff) {
        this.mMsisdn = msisdn;
        this.isFixed = isFixed;
        this.tariff = tariff;
    }
    public MsisdnObject(String msisdn, boolean isFixed,String tariff,String installationAddress) {
        this.mMsisdn = msisdn;
        this.isFixed = isFixed;
        this.tariff = tariff;
        this.installationAddress = installationAddress;
    }
}
