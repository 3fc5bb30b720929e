package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * Serializable account status kept in public fields: tariff id and names, several text info
 * fields, a validity date, and credit, pending, roaming and mobile-data figures as doubles that
 * read 0.0 when unset.
 */
public class AccountStatus implements Serializable {

    public String tariffId;
    public String basicTariffName;
    public double actualCreditStatus;
    public String basicTariffInfo;
    public String unbilledAmountInfo;
    public String creditAmountInfo;
    public String bonusAccountStatus;
    public String detailedInfo;

    public String bundlesDescription;
    public String specialTariffsInfo;
    public String otherCharges;


    public ValidDate validTillDate;

    public double pendingCharges;
    public double roaming;
    public double mobileData;

}
