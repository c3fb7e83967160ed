/*
 * Holds a photo's color path, the derived bright-file path, and a pending rotation angle.
 */
package com.zenvetia.imageprocess;

public class PhotoInfo {

    public String mColorPath;//原檔
    public String mBrightPath = "";//去環作檔案
    public int mAngle = 0;

    public PhotoInfo(String colorPath) {
        mColorPath = colorPath;
        mBrightPath = mColorPath + "_bright.jpg";
    }
}
