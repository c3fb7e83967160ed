/*
 * Pairs a port name with an int port number, zero by default.
 */
package com.zenvetia.retrofit.models;

public class ServicePort {
    public String openPortName;
    public int openPortNum;
}
