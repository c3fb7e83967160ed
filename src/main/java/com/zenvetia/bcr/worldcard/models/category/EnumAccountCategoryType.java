/*
 * String constants naming the kinds of account category entries, such as ACCOUNT or CATEGORY.
 */
package com.zenvetia.bcr.worldcard.models.category;

public class EnumAccountCategoryType {
    
    public static final String ALL ="ALL";
    public static final String ACCOUNT ="ACCOUNT";
    public static final String CATEGORY ="CATEGORY";
    public static final String UNDOWNLOAD ="UNDOWNLOAD";

}
