/*
 * Holds one contact name's parts in nine public string fields, each null until assigned.
 */
package com.zenvetia.retrofit.models;

public class ContactnameInfo {
    public String guid;
    public String recognizeSource;
    public String prefix;
    public String firstName;
    public String lastName;
    public String middleName;
    public String suffix;
    public String firstNamePronunce;
    public String lastNamePronunce;
}
