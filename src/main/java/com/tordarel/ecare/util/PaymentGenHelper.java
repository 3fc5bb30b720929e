/*
 * Builds the URL-encoded form body for a payment gateway request. Whichever of invoiceId or msisdn
 * is present picks the bill-payment or top-up merchant. Twelve field values are then fixed in one
 * order and their lengths are packed into a checksum header. An MD5 hex digest of the header, the
 * values and the merchant password signs the request. The same field order must hold in the list,
 * the header names, the checksum string and the encoded body.
 */
package com.tordarel.ecare.util;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PaymentGenHelper {

    private static final String PAY_BILL_MERCHANT_ID = "1000000032";
    private static final String PAY_BILL_PASSWORD = "PAY_BILL_PASSWORD_PLACEHOLDER";

    private static final String TOPUP_VOUCHER_MERCHANT_ID = "1000000007";
    private static final String TOPUP_VOUCHER_PASSWORD = "TOPUP_VOUCHER_PASSWORD_PLACEHOLDER";

    /**
     * Value holder whose toString joins username, MSISDN and transaction time with spaces; that
     * text is appended to Details2 of every request.
     */
    public static class PaymentDetails {

        public String mUsername;
        public String mMsisdn;
        public String mTimeOfTransaction;

        public PaymentDetails(String username, String msisdn, String timeOfTransaction) {
            mUsername = username;
            mMsisdn = msisdn;
            mTimeOfTransaction = timeOfTransaction;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s %s %s", mUsername, mMsisdn, mTimeOfTransaction);
        }
    }

    /**
     * invoiceId wins when both are given, and with neither an exception is thrown. amount gets
     * "00" appended, so "150" is sent as "15000". paymentDetails must not be null, since both
     * branches call its toString.
     */
    public String generatePaymentRequestData(String amount, String invoiceId, String msisdn, PaymentDetails paymentDetails) throws Exception {

        // amount to pay
        String amountToPay = amount + "00";

        // dynamic data
        String PayToMerchant;
        String Password;
        String MerchantName;
        String ServiceID;
        String Details1, Details2, Details3;

        if (invoiceId != null) {
            PayToMerchant = PAY_BILL_MERCHANT_ID;
            Password = PAY_BILL_PASSWORD;

            MerchantName = "Example Merchant 2";
            ServiceID = "2";

            Details1 = "E-Payment for invoice: " + invoiceId + " (username: nonAuthenticated)";
            // A fresh 32-character hex UUID at the start makes Details2, and therefore the
            // checksum, different on every call.
            Details2 = getUniqueString() + " " + paymentDetails.toString();
            Details3 = invoiceId;
        } else if (msisdn != null) {
            PayToMerchant = TOPUP_VOUCHER_MERCHANT_ID;
            Password = TOPUP_VOUCHER_PASSWORD;

            MerchantName = "Example Merchant 1";
            ServiceID = "1";

            // verifyMsisdn either returns the normalized number or throws, so a malformed MSISDN
            // aborts the request before anything else is built.
            Details1 = "E-TopUP " + verifyMsisdn(msisdn);
            Details2 = getUniqueString() + " " + paymentDetails.toString();
            Details3 = verifyMsisdn(msisdn);
        } else
            throw new Exception("400 - Bad Request");

        // static data
        String iseCollect = "true";
        String AmountCurrency = "MKD";
        String PaymentOKURL = "https://ecare.example/mcarev3/api/api/ecare/onCsyOkUrl";
        String PaymentFailURL = "https://ecare.example/mcarev3/api/api/ecare/onCsyFailUrl";
        String Country = "MCARE";

        List<String> params = new ArrayList<>(Arrays.asList(PayToMerchant, MerchantName, ServiceID, iseCollect,
                amountToPay, AmountCurrency, Details1, Details2, Details3,
                PaymentOKURL, PaymentFailURL, Country));

        // check sum header
        String endString = generateCheckSumEndString(params);
        // The leading 12 matches the twelve field names that follow; endString then appends each
        // value's length as three digits, in the same order.
        String CheckSumHeader = "12PayToMerchant,MerchantName,ServiceID,iseCollect,AmountToPay,AmountCurrency,Details1,Details2,Details3,PaymentOKURL,PaymentFailURL,Country,";
        CheckSumHeader += endString;

        // generate check sum
        String checkSumRawValue = CheckSumHeader + PayToMerchant + MerchantName + ServiceID +
                iseCollect + amountToPay + AmountCurrency + Details1 + Details2 + Details3 +
                PaymentOKURL + PaymentFailURL + Country;

        // The password is only hashed and never placed in the request body. The checksum covers
        // the raw values, not their URL-encoded forms.
        checkSumRawValue += Password;
        String checkSum = toMD5(checkSumRawValue);

        String requestData =  "PayToMerchant=" + URLEncoder.encode(PayToMerchant, "UTF-8") +
                "&MerchantName=" + URLEncoder.encode(MerchantName, "UTF-8") +
                "&ServiceID=" + URLEncoder.encode(ServiceID, "UTF-8") +
                "&iseCollect=" + URLEncoder.encode(iseCollect, "UTF-8") +
                "&AmountToPay=" + URLEncoder.encode(amountToPay, "UTF-8") +
                "&AmountCurrency=" + URLEncoder.encode(AmountCurrency, "UTF-8") +
                "&Details1=" + URLEncoder.encode(Details1, "UTF-8") +
                "&Details2=" + URLEncoder.encode(Details2, "UTF-8") +
                "&Details3=" + URLEncoder.encode(Details3, "UTF-8") +
                "&PaymentOKURL=" + URLEncoder.encode(PaymentOKURL, "UTF-8") +
                "&PaymentFailURL=" + URLEncoder.encode(PaymentFailURL, "UTF-8") +
                "&Country=" + URLEncoder.encode(Country, "UTF-8") +
                "&CheckSumHeader=" + URLEncoder.encode(CheckSumHeader, "UTF-8") +
                "&CheckSum=" + URLEncoder.encode(checkSum, "UTF-8");

        return new String(requestData);
    }

    /**
     * Pads each length to three digits: "MKD" gives "003", a 37-character URL gives "037", and a
     * 120-character value gives "120". Lengths of 1000 or more yield four digits.
     */
    private String generateCheckSumEndString(List<String> list) {
        String endString = "";
        for (String s : list) {
            if (s.length() < 100) {
                if (s.length() < 10) {
                    endString += "00";
                    endString += s.length();
                } else {
                    endString += "0";
                    endString += s.length();
                }
            } else {
                endString += s.length();
            }
        }
        return endString;
    }

    /**
     * Checks only the prefix and the length, not whether the characters are digits. An
     * 11-character value starting with 389 passes unchanged. A 9-character value starting with 07
     * loses its leading 0 and gains 389, so 07 followed by seven digits becomes 3897 plus those
     * seven digits.
     */
    private String verifyMsisdn(String msisdn) throws Exception {

        String verifiedMsisdn;
        if (msisdn.startsWith("389")) {
            if (msisdn.length() == 11) {
                verifiedMsisdn = msisdn;
            } else
                throw new Exception("INVALID MSISDN");

        } else if (msisdn.startsWith("07")) {
            if(msisdn.length() == 9) {
                verifiedMsisdn = "389" + msisdn.substring(1, msisdn.length());
            } else
                throw new Exception("INVALID MSISDN");
        } else
            throw new Exception("INVALID MSISDN");

        return verifiedMsisdn;
    }

    private String getUniqueString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Hashes the input's bytes in the platform default charset; returns null if MD5 is
     * unavailable.
     */
    private String toMD5(String valueRaw) {
        String valueMD5 = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(valueRaw.getBytes());
            byte[] bytes = m.digest();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                // OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the low two.
                // So byte 0x05 becomes "105", then "05", and every byte stays two characters wide.
                sb.append(Integer.toHexString(bytes[i] & 0xFF | 0x100).substring(1, 3));
            }

            valueMD5 = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            valueMD5 = null;
        }

        return valueMD5;
    }
}
