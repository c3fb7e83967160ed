/*
 * Holds an authPassed flag, question text, two int emergency counters and a secondary verification
 * string.
 */
package com.zenvetia.retrofit.models;

public class QContactzSecurityInfo {
    public boolean authPassed;
    public String securityQuestionText;
    public int emergencyCount;
    public int emergencyLimit;
    public String anotherVerification; // Fill in the secondary verification
}
