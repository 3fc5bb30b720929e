package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ArrayList of Option declared Serializable with a fixed serialVersionUID, so its serialized form
 * stays compatible as long as the class itself is unchanged.
 */
public class ListOptions extends ArrayList<Option> implements Serializable {

    private static final long serialVersionUID = 763585476779879096L;

}
