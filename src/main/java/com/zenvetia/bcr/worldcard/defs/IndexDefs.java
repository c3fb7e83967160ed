/*
 * Integer codes for index language, name order and sort mode.
 */
package com.zenvetia.bcr.worldcard.defs;

public class IndexDefs {
	public static final class INDEX_MODE {
		
		/**
		 * INDEX_MODE and SORT_LANG number the same languages differently: HANPIN is 0 here but 4
		 * in SORT_LANG. A code from one must never be passed where the other is expected.
		 */
		public static final int HANPIN = 0; 	
		public static final int ZHUYIN = 1;	
		public static final int STROKE = 2;	
		public static final int JAPANESE = 3;
		public static final int KOREAN = 4;		
		public static final int ENGLISH = 5;		
		public static final int THAI = 6;		
		public static final int SWEDEN = 7;
	}
	
	public static final class INDEX_BY_NAME {
		
		public static final int FIRST_LAST = 0;
		public static final int LAST_FIRST = 1;
	}	
	
	public static final class SORT_MODE {
		
		public static final int BY_NAME = 0; 	
		public static final int BY_COMPANY = 1;
		/**
		 * Codes 2 and 3 are unused, so the time sorts start at 4.
		 */
		public static final int BY_CREATED_TIME_NEW2OLD = 4;
		public static final int BY_MODIFIED_TIME_NEW2OLD = 5;
	}
	
	public static final class SORT_LANG {
		
		public static final int ENGLISH = 0;
		public static final int KOREAN = 1;
		public static final int JAPANESE = 2;
		public static final int ZHUYIN = 3;
		public static final int HANPIN = 4;
		public static final int STROKE = 5;
		public static final int THAI = 6;
		public static final int SWEDEN = 7;
	}
	
}
