/*
 * Wraps a list of custom-field search entries; the list stays null until assigned.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CustomFieldCondition {
    public ArrayList<CustomFieldSearchInfo> customFieldSearchInfos;
}
