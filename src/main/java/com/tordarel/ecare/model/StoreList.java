/*
 * Names a serializable list of stores with a fixed serialization version.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StoreList extends ArrayList<Store> implements Serializable {

    private static final long serialVersionUID = 763585476779879096L;
}
