/*
 * Groups error details: two int login-failure settings, request timing strings, a
 * DifferentTimeDetail and an email; the ints default to zero.
 */
package com.zenvetia.retrofit.models;

public class ErrorData {
    public int loginFailureBlockPeriod;
    public int loginFailureCountlimit;

    public String remoteIpaddress;
    public String clientRequestTime;
    public String serverReceiveRequestTime;
    public DifferentTimeDetail differentTimeDetail;

    public String email;
}
