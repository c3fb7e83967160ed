/*
 * Holds one error entry: its message text, error code and affected field names.
 */
package com.zenvetia.salesforce.models;

import java.util.ArrayList;

public class ErrorMessage {
    public String message;
    public String errorCode;
    public ArrayList<String> fields;
}
