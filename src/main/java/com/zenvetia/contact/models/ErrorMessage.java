/*
 * Public-field holder for an error code, a message and a list of field strings.
 */
package com.zenvetia.contact.models;

import java.util.ArrayList;

public class ErrorMessage {
    public String errorCode;
    public String message;
    public ArrayList<String> fields;
}
