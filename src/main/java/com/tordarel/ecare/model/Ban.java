/*
 * Groups a list of Ben entries under one identifier string; the constructor creates an empty list
 * so mBens is never initially null.
 */
package com.tordarel.ecare.model;

import java.util.ArrayList;

public class Ban {

    public String mBanId;
    public ArrayList<Ben> mBens;

    public Ban() {
        mBens = new ArrayList<>();
    }

}
