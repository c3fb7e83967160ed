package com.zenvetia.retrofit.models;

import java.util.ArrayList;

/**
 * Describes one custom field; all fields start null, including the picklist list.
 */
public class CustomFieldDto {
    public String customFieldCategory;
    public String guid;
    public String customFieldName;

    public String customFieldContactAttribute;

    // Used when customeFieldCategory is equal to picklist
    public ArrayList<CustomFieldContentDto> picklistContents;
}
