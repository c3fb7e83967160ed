// Stand-in for the native QR-code reader, which can't be had: hands the preview frame on to zxing.
package com.zenvetia.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class JNISDK_QRCODE {

    /**
     * Decodes a QR code in an NV21 preview frame (its Y plane) and writes the text into out.
     * Returns 0 when a code was read, 1 when there is none.
     */
    public static int deQRCode_Unicode_YUV(byte[] nv21, int width, int height, boolean tryHarder, int mode, char[] out) {
        if (nv21 == null || out == null || width <= 0 || height <= 0 || nv21.length < width * height)
            return 1;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            if (tryHarder)
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            String text = result.getText();
            if (text == null || text.length() == 0 || text.length() > out.length)
                return 1;
            java.util.Arrays.fill(out, '\0');
            text.getChars(0, text.length(), out, 0);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
