/*
 * Names a serializable list of AccountStatusUsage entries with a fixed serialization version.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UsageList extends ArrayList<AccountStatusUsage> implements Serializable {

    private static final long serialVersionUID = 663585476779879096L;

}
