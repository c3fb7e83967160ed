/*
 * Builds or starts implicit intents to call, email, text, map or browse to a contact field's
 * value. The do methods start an activity at once, mostly through an untitled chooser. The get
 * methods join a list of values into one URI and return the intent for the caller to start.
 * Newlines and list joins become commas in tel and mailto URIs and semicolons in smsto URIs.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * 对联络人栏位执行电话、E-Mail、简讯、地址与网址的动作。
 * 
 */
public class ActionManager {
	/**
	 * 执行直接拨号，失败时改为开启拨号画面。
	 * 
	 * @param context
	 *            环境
	 * @param phone
	 *            拨号在这组号码中
	 */
	public static void doActionIntentPhone(Context context, String phone) {
		// Every '#' becomes ',' in the dialed string, so "123#45" is sent as "tel:123,45".
		String phoneNumber = phone.replace('#', ',');

		try {
			// ACTION_CALL needs the call-phone permission. If starting it throws, the catch falls
			// back to ACTION_DIAL, which only fills in the dialer, and a second failure is just
			// logged.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("ZenveTia", "Exception1=" + e.getMessage());
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
				context.startActivity(intent);
			} catch (Exception e1) {
                e1.printStackTrace();
				Log.i("ZenveTia", "Exception0=" + e1.getMessage());
			}
		}
	}
	
	/**
	 * 取得直接拨号的 Intent，多组号码以逗号串接。
	 * 
	 * @param phoneList
	 *            拨号的号码集合
	 */
	public static Intent getActionIntentPhone(ArrayList<String> phoneList) {
		String phone = "";
		for(String p : phoneList) {
			// A separator is added only once the joined string is non-empty, so ["111", "222"]
			// gives "tel:111,222" and an empty list gives just "tel:".
			if(StringUtil.isNotEmpty(phone)) {
				phone += ",";
			}
			phone += p;
		}
		
		String phoneNumber = phone.replace('#', ',');
		return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
	}
	
	/**
	 * 执行uri动作，转发点选deitail后到E-Mail的程序。
	 * 
	 * @param context
	 *            作用中的环境
	 * @param email
	 *            转发的对象
	 */
	public static void doActionIntentEmail(Context context, String email) {
		// Newlines become commas, so several addresses in one field form a single comma-separated
		// mailto list.
		String Email = email.replaceAll("\n", ","); // 取代换行。
		context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri
				.parse("mailto:" + Email)),
				null));
	}
	
	/**
	 * GEt uri动作，转发点选deitail后到E-Mail的程序。
	 * 
	 * @param emailList
	 *            转发的对象集合
	 */
	public static Intent getActionIntentEmail(ArrayList<String> emailList) {
		String email = "";
		for(String em : emailList) {
			// Joined the same way as phone numbers, with commas.
			if(StringUtil.isNotEmpty(email)) {
				email += ",";
			}
			email += em;
		}
		
		String Email = email.replaceAll("\n", ","); // 取代换行。
		return new Intent(Intent.ACTION_SENDTO, Uri
				.parse("mailto:" + Email));
		
	}
	
	/**
	 * 执行uri动作，转发点选deitail后到sms的程序。
	 * 
	 * @param context
	 *            作用中的环境
	 * @param sms
	 *            转发的对象
	 */
	public static void doActionIntentSMS(Context context, String sms) {
		// SMS recipients are separated with semicolons, unlike the commas used for phone and mail.
		String tmpSms = sms.replaceAll("\n", ";"); // 取代换行。
		context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tmpSms)), null));
	}
	
	/**
	 * GEt uri动作，转发点选deitail后到sms的程序。
	 * 
	 * @param smsList
	 *            简讯目的集合
	 */
	public static Intent getActionIntentSMS(ArrayList<String> smsList) {
		String sms = "";
		for(String s : smsList) {
			if(StringUtil.isNotEmpty(sms)) {
				sms += ";";
			}
			sms += s;
		}
		
		String tmpSms = sms.replaceAll("\n", ";"); // 取代换行。
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tmpSms));
	}

	/**
	 * 执行geo动作，转发点选deitail后到地图的程序。
	 * 
	 * @param context
	 *            作用中的环境
	 * @param address
	 *            转发的对象
	 */
	public static void doActionIntentAddress(Context context, String address) {
		// The geo:0,0?q= form asks the map app to search for the address text instead of showing
		// fixed coordinates.
		context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri
				.parse("geo:0,0?q=" + address)),
				null));
	}
	
	/**
	 * 执行web动作，转发点选后到浏览器的程序。
	 * 
	 * @param context
	 *            作用中的环境
	 * @param url
	 *            转发点选到测览器的网址。
	 */
	public static void doActionIntentWebsite(Context context, String url) {
		// 在用户没有阐明 url protocol 的前提下，强制加上 http://
	    String urlWithProtocol = null;
		if (url != null && url.toLowerCase().startsWith("http://")) {
	        urlWithProtocol = "http" + url.substring(4);
	    } else if (url != null && url.toLowerCase().startsWith("https://")) {
	        urlWithProtocol = "https" + url.substring(5);
	    } else {
	        urlWithProtocol = "http://" + url;
	    }
	     
		context.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithProtocol)),
                null));
	}
	
	/**
	 * True when the number contains p, w (either case) or a comma, so "123p45" returns true and
	 * "12345" returns false.
	 */
	public static boolean hasPhoneExtension(String phone){
		if(phone.contains("p") || phone.contains("w")
				|| phone.contains("P") || phone.contains("W")|| phone.contains(",")){
			return true;
		}
		return false;
	}

}
