/*
 * Chooses a Baidu Maps access key by comparing the running app's package name against a fixed list
 * of package names.
 */
package com.zenvetia.bcr.worldcard.defs;

import android.content.Context;

public class MapKeyDefs {
	
    // Returns the Baidu Maps access key registered for the running package, or "" if none matches.
    public static String getBaiduMapsAkForHttpQuery(Context context){
    	// compareToIgnoreCase returning 0 means the whole name matches, ignoring case; a shared
    	// prefix is not enough. The base package therefore never catches its lite or regional
    	// variants, and the order of the branches does not change the result. For example, the
    	// package ending in .worldcard.team fails the eleven earlier tests and gets the team key.
    	// A null context throws NullPointerException here.
    	if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0){
    		return "YOUR_BAIDU_AK_CHINESE_LITE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0){
    		return "YOUR_BAIDU_AK_JAPANESE_LITE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0){
    		return "YOUR_BAIDU_AK_KOREAN_LITE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite") == 0){
    		return "YOUR_BAIDU_AK_LITE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese") == 0){
    		return "YOUR_BAIDU_AK_CHINESE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese") == 0){
    		return "YOUR_BAIDU_AK_JAPANESE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0){
    		return "YOUR_BAIDU_AK_KOREAN";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard") == 0){
    		return "YOUR_BAIDU_AK";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0){
    		return "YOUR_BAIDU_AK_CHINESE_CN_LITE";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0){
    		return "YOUR_BAIDU_AK_JAPANESE_KDDI";
    	}else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore") == 0){
    		return "YOUR_BAIDU_AK_KOREAN_TSTORE";
        }else if(context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.team") == 0){
    		return "YOUR_BAIDU_AK_TEAM";
    	}                                                                   
    	// Any package not in the list falls through to here and gets "" instead of null.
    	return "";
    }
    
}
