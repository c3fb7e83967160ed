/*
 * Holds subscription and issue statuses as strings, an expiry date string, and an isReadOnly flag.
 */
package com.zenvetia.retrofit.models;

public class ServerStatus {
    public String accountSubscriptionStatus;
    public boolean isReadOnly;
    public String subscriptionStatus;
    public String expiredDate;
    public String issueStatus;
}
