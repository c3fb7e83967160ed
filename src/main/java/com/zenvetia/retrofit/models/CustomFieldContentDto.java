/*
 * Pairs a guid with its content string; both start null.
 */
package com.zenvetia.retrofit.models;

public class CustomFieldContentDto {
    public String guid;
    public String content;
}
