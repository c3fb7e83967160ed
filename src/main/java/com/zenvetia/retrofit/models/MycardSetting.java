/*
 * Holds an enable flag, false by default, and three strings for the card.
 */
package com.zenvetia.retrofit.models;

public class MycardSetting {
    public boolean enable;
    public String infoUrl;
    public String infoQRBase64;
    public String mycardId;
}
