// Stand-in for the native Excel writer, which can't be had: hands on to fastexcel, which writes a real .xlsx.
package com.zenvetia.exchange;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One workbook with one sheet open at a time, as Excel_IO uses it: open, write cells, set the
 * column widths, close.
 */
public class JNISDK_XLSX {

    private static OutputStream sOut;
    private static Workbook sWorkbook;
    private static Worksheet sSheet;

    /**
     * Opens a new workbook at path. tmpDir and password are not needed by the writer here.
     */
    public static int OpenFile(byte[] path, byte[] tmpDir, byte[] password) {
        CloseFile();
        try {
            sOut = new FileOutputStream(new String(path, StandardCharsets.UTF_8));
            sWorkbook = new Workbook(sOut, "WorldCard", "1.0");
            sSheet = sWorkbook.newWorksheet("Sheet1");
            return 0;
        } catch (IOException e) {
            sOut = null;
            return -1;
        }
    }

    /**
     * Sets the width of columns firstColumn..lastColumn from a width in dp of text (about 7 per
     * character) and marks them as text.
     */
    public static int SettingColumnTextFormat(int firstColumn, int lastColumn, int width) {
        if (sSheet == null)
            return -1;
        for (int c = firstColumn; c <= lastColumn; c++) {
            sSheet.width(c, Math.min(255, Math.max(8, width / 7.0 + 2)));
            sSheet.style(c).format("@").set();
        }
        return 0;
    }

    public static int WriteRecordString(int row, int column, byte[] utf8) {
        if (sSheet == null || utf8 == null)
            return -1;
        sSheet.value(row, column, new String(utf8, StandardCharsets.UTF_8));
        return 0;
    }

    public static int CloseFile() {
        if (sWorkbook == null)
            return -1;
        int ret = 0;
        try {
            sWorkbook.finish();
        } catch (IOException e) {
            ret = -1;
        }
        try {
            sOut.close();
        } catch (IOException e) {
            ret = -1;
        }
        sWorkbook = null;
        sSheet = null;
        sOut = null;
        return ret;
    }
}
