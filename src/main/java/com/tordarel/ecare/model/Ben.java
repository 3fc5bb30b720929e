/*
 * Holds a list of MsisdnObject entries under one identifier string; the list is created empty in
 * the constructor.
 */
package com.tordarel.ecare.model;

import java.util.ArrayList;

public class Ben {

    public String mBenId;
    public ArrayList<MsisdnObject> mMsisdns;

    public Ben() {
        mMsisdns = new ArrayList<>();
    }

}
