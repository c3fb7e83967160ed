/*
 * Callback contract that receives a REST request's success flag, request code and response body.
 */
package com.zenvetia.bcr.worldcard.managers;

public abstract class RestResponseListener {
    public static final int RESPONSE_FAILED = -1;
    
    abstract public void onResponse(boolean isSuccess,int requestCode,String responseContent);
}
