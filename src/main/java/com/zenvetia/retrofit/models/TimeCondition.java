/*
 * Names a field plus begin and end time strings; nothing here validates their order.
 */
package com.zenvetia.retrofit.models;

public class TimeCondition {
    public String field;
    public String beginTime;
    public String endTime;
}
