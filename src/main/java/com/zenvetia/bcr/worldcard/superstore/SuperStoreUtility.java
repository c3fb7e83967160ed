/*
 * Turns a PPMarketOrder into a natively encoded byte packet and posts packets to the store server,
 * with small view and APK helpers beside them. getEncodeData writes one "key:value" line per order
 * field and encodes the text with JNISDK_SUPERMARKET.UrlEasyEncodeEx_Bin. It returns only the
 * bytes the encoder produced. executeCommand then either sends such a packet (Command_Send_Data)
 * or makes a check request with no body (Command_Check), and counts only a reply of "ok:1" as
 * success.
 */
package com.zenvetia.bcr.worldcard.superstore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenvetia.supermarket.JNISDK_SUPERMARKET;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * For SUPER_STORE
 */
public class SuperStoreUtility {

	/* Debug flag */
	private static String TAG = "SuperStoreUtility";
	private static boolean DEBUG = false;

	/**
	 * Command codes for executeCommand; any other value sends no body and no check flag, but the
	 * reply is still read.
	 */
	public static int Command_Send_Data = 1;
	public static int Command_Check = 0;


	public static byte[] getEncodeData(PPMarketOrder PPMarketOrder) {
		String urlData = "";

		// cmd;order' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_CMD + ":" + JNISDK_SUPERMARKET.PP_CMD_order + "\n";

		// ProductName' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_ProductName + ":" + PPMarketOrder.getProductName() + "\n";

		// Price : Card // 這邊是總金額
		urlData += JNISDK_SUPERMARKET.PP_INFO_Price + ":" + PPMarketOrder.getProductTotalPrice() + "\n";

		// BuyCount
		urlData += JNISDK_SUPERMARKET.PP_INFO_BuyCount + ":" + PPMarketOrder.getProductCount() + "\n";


		// UserName' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserName + ":" + PPMarketOrder.getCustomerName() + "\n";

		// UserMobile' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserMobile + ":" + PPMarketOrder.getCustomerPhone() + "\n";


		// Need_UN' + '\n' // 是否需要統一編號
		urlData += JNISDK_SUPERMARKET.PP_INFO_Need_UN + ":" + PPMarketOrder.getIsNeedBusinessNumber() + "\n";

		// UN' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_UN + ":" + PPMarketOrder.getBusinessNumber() + "\n";

		// UN_Title' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_UN_Title + ":" + PPMarketOrder.getBusinessTitle() + "\n";


		// *StoreNo' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_StoreNo + ":" + PPMarketOrder.getFamilyStoreNumber() + "\n";

		// Info' + '\n'
		urlData += JNISDK_SUPERMARKET.PP_INFO_Info + ":" + PPMarketOrder.getInfo() + "\n";

		// UserMemo' + '\n'
		// Note 內的 Enter 換行鍵，會影響封包傳遞，需先做字串轉換。
		String note = PPMarketOrder.getNote();
		// Each field ends at a newline, so a raw newline would cut the note short; the regex
		// replacement turns a note "a\nb" into a, backslash, n, b on one line.
		String note2 = note.replaceAll("\n", "\\\\n");
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserMemo + ":" + note2 + "\n";

		log("urlData = " + urlData);

		// getBytes() uses the platform default charset, UTF-8 on Android, so a non-ASCII character
		// takes more than one byte here.
		byte[] urlDataUTF8 = urlData.getBytes();

		int inputLength = urlDataUTF8.length;
		int ouputLength = urlData.length() + urlData.length();
		// The native call fills BinData and returns how many bytes it wrote; the buffer is twice
		// the character count plus 10, e.g. 110 bytes for a 50-character text.
		byte[] BinData = new byte[ouputLength + 10];
		int BinaryLength = JNISDK_SUPERMARKET.UrlEasyEncodeEx_Bin(urlDataUTF8, inputLength, BinData);

		// Only the written prefix is copied out; a zero or negative length from the encoder gives
		// null.
		if (BinaryLength > 0){
			byte[] sendByte = new byte[BinaryLength];
			for(int i = 0; i<BinaryLength; i++)
				sendByte[i] = BinData[i];
			return sendByte;
		}
		return null;
	}


	/* 傳送資料到 Server */
	public static boolean executeCommand(int Command, byte[] pData) {
		String urlPathExecuteCommand = JNISDK_SUPERMARKET.SERVER_URL_EZ;
		// The check request differs only by the extra "cc=1" query parameter and by sending no
		// body.
		if (Command == Command_Check)
			urlPathExecuteCommand += "&cc=1";

		try {
			URL url = new URL(urlPathExecuteCommand);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			if (urlConn != null) {
				int BinaryLen = 0;
				if (pData != null)
					BinaryLen = pData.length;
				urlConn.setRequestMethod("POST");
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false);
				urlConn.setConnectTimeout(10000);
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConn.setRequestProperty("Content-Length", String.valueOf(BinaryLen));
				// 傳送資料
				if (Command == Command_Send_Data) {
					// Send needs a non-empty packet; openConnection has not connected yet, so
					// nothing reaches the server on this return.
					if (pData == null || pData.length == 0){
						return false;
					}

					DataOutputStream dop = new DataOutputStream(urlConn.getOutputStream());
					dop.write(pData);
				}
				// 接收資料
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream(), "UTF8"));//解決中文亂碼的問題

				String line = "";
				String strReturn = "";
				// readLine drops line breaks, so a reply of several lines is compared as one
				// joined string.
				while ((line = in.readLine()) != null) {
					strReturn += line;
				}
				in.close();
				if (strReturn.equals("ok:1")) {
					// 資料傳送成功
					return true;
				}
			}
		} catch (SocketTimeoutException e){
			// Server 端接收秏時過久
			e.printStackTrace();
		} catch (IOException e) {
			// 連接不到 Server 端沒有 Internet
			e.printStackTrace();
		} catch (Exception e) {
			// 系統發生不明原因的錯誤
			e.printStackTrace();
		}
		// Any exception, a reply other than "ok:1" or a null connection ends here as false.
		return false;
	}


	public static void unbindDrawables(View v) {
		if(v == null)
			return;
		if(v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		// AdapterView does not support removeAllViews, so adapter views keep their children; other
		// groups are cleared recursively first, since removeAllViews empties the child count the
		// loop reads.
		if(v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) v).getChildAt(i));
			}
			((ViewGroup) v).removeAllViews();
		}
	}



	/* 利用原始方式取得 archive 的值 */
	public static String getBuildTime(Context context) {
		String buildTime = "";
		ApplicationInfo ai = null;
 		try {
 			// The build time is the timestamp of the classes.dex entry inside the installed APK,
 			// formatted as an eight-digit year-month-day string; any failure, including a missing
 			// entry, leaves the empty string.
 			ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), 0);
 			ZipFile zf = new ZipFile(ai.sourceDir);
 			ZipEntry ze = zf.getEntry("classes.dex");
 			long time = ze.getTime();
 			buildTime = (String) DateFormat.format("yyyyMMdd", new java.util.Date(time));
 		} catch (Exception e) {
 			e.printStackTrace();
 		}

 		return buildTime;
	}


	/* logcat 的開關 */
	private static void log(String conent){
		// While DEBUG is false, log calls print nothing.
		if (DEBUG){
			Log.d(TAG, conent);
		}
	}

}
