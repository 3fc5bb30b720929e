package com.tordarel.ecare.model;

/**
 * Four public strings: user token, channel, msisdn and language, all null until assigned.
 */
public class Credentials {

    public String mUserToken;
    public String mChannel;
    public String mMsisdn;
    public String mLanguage;


}
