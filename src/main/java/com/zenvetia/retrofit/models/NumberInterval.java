/*
 * Holds both interval bounds as strings, not numbers; nothing here parses them.
 */
package com.zenvetia.retrofit.models;

public class NumberInterval {
    public String beginNumber;
    public String endNumber;
}
