/*
 * Holds one advanced search filter as public fields with no behaviour: field type, label, id, two
 * value strings, value type, condition, option lists and a custom field id.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import com.zenvetia.retrofit.models.CustomFieldContentDto;

import java.util.ArrayList;

/**
 * Filter condition of the advanced search.
 */
public class FilterCondition {

    public int mFiledType;
    public String mLabel;
    public long mID;
    public String mValue1;
    public String mValue2;

    public int mValueType;
    public int mCondition;
    /**
     * Starts as null, unlike the three lists below, which are created empty.
     */
    public ArrayList<CustomFieldContentDto> mOptions;

    public ArrayList<String> mOptionValues = new ArrayList<String>();
    public ArrayList<CustomFieldContentDto> mCustomOptionValues = new ArrayList<CustomFieldContentDto>();
    public ArrayList<String> mValues = new ArrayList<String>();
    public String mCustomFieldGUID;
}
