/*
 * AND and OR search logic strings as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumSearchLogic {

    public static final String AND = "AND";
    public static final String OR = "OR";

    public EnumSearchLogic() {
    }
}
