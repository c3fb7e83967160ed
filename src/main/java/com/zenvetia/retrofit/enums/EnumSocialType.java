/*
 * String constants naming social network kinds, with OTHER as the catch-all; each is a plain
 * uppercase string.
 */
package com.zenvetia.retrofit.enums;

public class EnumSocialType {
	public static final String FACEBOOK = "FACEBOOK";
	public static final String LINKEDIN = "LINKEDIN";
	public static final String MYSPACE = "MYSPACE";
	public static final String TWITTER = "TWITTER";
	public static final String FLICKR = "FLICKER";
	public static final String WEIBO = "WEIBO";
	public static final String OTHER = "OTHER";
}
