/*
 * Return code, description and reason read from a server reply, with named codes that the loaders
 * compare against; session expired is 205, the others use HTTP-style values.
 */
package com.tordarel.ecare.network;

public class ReturnInfo {

    public static final int RETURN_CODE_OK = 200;
    public static final int RETURN_CODE_UNAUTHORIZED = 401;
    public static final int RETURN_CODE_CONFLICT = 409;
    public static final int RETURN_CODE_COLLISION = 410;
    public static final int RETURN_CODE_SESSION_EXPIRED = 205;
    public static final int RETURN_CODE_INVALID_SMS_CODE = 406;
    public static final int RETURN_CODE_SERVICE_UNAVAILABLE = 500;

    public int mReturnCode;
    public String mDescription;
    public String mReason;
}
