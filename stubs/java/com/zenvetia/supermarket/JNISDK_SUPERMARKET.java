// Stand-in for the maker's store module, which can't be had: no store server (its check fails, so the purchase check answers unpaid); the order encoder encodes nothing.
package com.zenvetia.supermarket;

public class JNISDK_SUPERMARKET {

    /** No store server: an empty address, so a request to it fails. */
    public static final String SERVER_URL_EZ = "";

    public static final String PP_INFO_CMD = "cmd";
    public static final String PP_CMD_order = "order";
    public static final String PP_INFO_ProductName = "ProductName";
    public static final String PP_INFO_Price = "Price";
    public static final String PP_INFO_BuyCount = "BuyCount";
    public static final String PP_INFO_UserName = "UserName";
    public static final String PP_INFO_UserMobile = "UserMobile";
    public static final String PP_INFO_Need_UN = "Need_UN";
    public static final String PP_INFO_UN = "UN";
    public static final String PP_INFO_UN_Title = "UN_Title";
    public static final String PP_INFO_StoreNo = "StoreNo";
    public static final String PP_INFO_Info = "Info";
    public static final String PP_INFO_UserMemo = "UserMemo";

    /**
     * The store's packet encoding is the maker's: nothing is encoded (0), so no order is sent.
     */
    public static int UrlEasyEncodeEx_Bin(byte[] in, int length, byte[] out) {
        return 0;
    }
}
