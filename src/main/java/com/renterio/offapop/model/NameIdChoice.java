/*
 * Pairs a name with an id; toString returns the name, which may be null.
 */
package com.renterio.offapop.model;

public class NameIdChoice {
    public String name;
    public Integer id;

    @Override
    public String toString() {
        return name;
    }
}
