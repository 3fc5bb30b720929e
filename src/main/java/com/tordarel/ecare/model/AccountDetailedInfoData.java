/*
 * Collects detailed account information in one object: free and paid usage lists, one-time
 * charges, installment charges with a separate list of Double amounts, the unbilled amount, a text
 * description and the last bill. It only stores and returns values through getters and setters,
 * with no computation or validation. Every reference field starts null until its setter is called.
 */
package com.tordarel.ecare.model;

import java.util.ArrayList;

public class AccountDetailedInfoData {

    private UsageList freeUsageArray;
    private UsageList paidUsageArray;
    private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;
    private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;
    private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
    /**
     * Starts false; its accessors are named isFromOneInstallments and setFromOneInstallments.
     */
    private boolean isFromOneInstallments = false;

    /**
     * Primitive double, so it reads 0.0 until set, which is indistinguishable from a real zero
     * amount.
     */
    private double unbilledAmount;

    private String detailedInfo;
    private Bill lastBill;

    public UsageList getFreeUsageArray() {
        return freeUsageArray;
    }

    public void setFreeUsageArray(UsageList freeUsageArray) {
        this.freeUsageArray = freeUsageArray;
    }

    public UsageList getPaidUsageArray() {
        return paidUsageArray;
    }

    public void setPaidUsageArray(UsageList paidUsageArray) {
        this.paidUsageArray = paidUsageArray;
    }

    /**
     * These accessor names keep the field's "m" prefix, so callers use getmOneTimeChargeArrayList
     * and setmOneTimeChargeArrayList.
     */
    public ArrayList<OneTimeCharge> getmOneTimeChargeArrayList() {
        return mOneTimeChargeArrayList;
    }

    /**
     * Stores the given list reference itself, so later changes made through the caller's list show
     * up here.
     */
    public void setmOneTimeChargeArrayList(ArrayList<OneTimeCharge> mOneTimeChargeArrayList) {
        this.mOneTimeChargeArrayList = mOneTimeChargeArrayList;
    }

    public ArrayList<OneTimeCharge> getmOneTimeInstallmentChargesArrayList() {
        return mOneTimeInstallmentChargesArrayList;
    }

    public void setmOneTimeInstallmentChargesArrayList(ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList) {
        this.mOneTimeInstallmentChargesArrayList = mOneTimeInstallmentChargesArrayList;
    }

    /**
     * Elements are boxed Double values, so entries may be null, and unboxing a null entry throws
     * NullPointerException.
     */
    public ArrayList<Double> getmOneTimeInstallmentChargesAmountArrayList() {
        return mOneTimeInstallmentChargesAmountArrayList;
    }

    public void setmOneTimeInstallmentChargesAmountArrayList(ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList) {
        this.mOneTimeInstallmentChargesAmountArrayList = mOneTimeInstallmentChargesAmountArrayList;
    }

    public boolean isFromOneInstallments() {
        return isFromOneInstallments;
    }

    public void setFromOneInstallments(boolean fromOneInstallments) {
        isFromOneInstallments = fromOneInstallments;
    }

    public double getUnbilledAmount() {
        return unbilledAmount;
    }

    public void setUnbilledAmount(double unbilledAmount) {
        this.unbilledAmount = unbilledAmount;
    }

    public String getDetailedInfo() {
        return detailedInfo;
    }

    public void setDetailedInfo(String detailedInfo) {
        this.detailedInfo = detailedInfo;
    }

    public Bill getLastBill() {
        return lastBill;
    }

    public void setLastBill(Bill lastBill) {
        this.lastBill = lastBill;
    }
}
