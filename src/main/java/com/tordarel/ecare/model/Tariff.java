/*
 * Holds a tariff's id, name and description as plain strings.
 */
package com.tordarel.ecare.model;

public class Tariff {

    public String id;
    public String name;
    public String description;
}
