/*
 * Holds a logic string, a field name and a keyword, all strings.
 */
package com.zenvetia.retrofit.models;

public class SearchInfo {
    public String logicWithPreviousAllResults;
    public String field;
    public String keyword;
}
