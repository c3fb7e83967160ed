/*
 * Holds order data that the encoder reads through getters. The constructor derives whether a
 * business number is needed from whether one was given. It turns a null business number, title or
 * note into an empty string, and keeps the product, customer, store and info values as passed,
 * null included.
 */
package com.zenvetia.bcr.worldcard.superstore;

/**
 * One order for the store (SUPER_STORE), as SuperStoreUtility.getEncodeData packs it.
 */
public class PPMarketOrder {

	private final String mProductName;
	private final int mProductCount;
	private final String mProductTotalPrice;
	private final String mCustomerName;
	private final String mCustomerPhone;
	private final boolean mIsNeedBusinessNumber;
	private final String mBusinessNumber;
	private final String mBusinessTitle;
	private final String mFamilyStoreNumber;
	private final String mInfo;
	private final String mNote;

	public PPMarketOrder(String productName, int productCount, String productTotalPrice, String customerName,
			String customerPhone, String businessNumber, String businessTitle, String familyStoreNumber,
			String info, String note) {
		mProductName = productName;
		mProductCount = productCount;
		mProductTotalPrice = productTotalPrice;
		mCustomerName = customerName;
		mCustomerPhone = customerPhone;
		// Only a non-empty business number sets the flag, so "" and null both mean none.
		mIsNeedBusinessNumber = businessNumber != null && businessNumber.length() > 0;
		mBusinessNumber = businessNumber == null ? "" : businessNumber;
		mBusinessTitle = businessTitle == null ? "" : businessTitle;
		mFamilyStoreNumber = familyStoreNumber;
		mInfo = info;
		mNote = note == null ? "" : note;
	}

	public String getProductName() {
		return mProductName;
	}

	public String getProductTotalPrice() {
		return mProductTotalPrice;
	}

	public int getProductCount() {
		return mProductCount;
	}

	public String getCustomerName() {
		return mCustomerName;
	}

	public String getCustomerPhone() {
		return mCustomerPhone;
	}

	/**
	 * The flag is returned as 1 or 0 rather than as a boolean.
	 */
	public int getIsNeedBusinessNumber() {
		return mIsNeedBusinessNumber ? 1 : 0;
	}

	public String getBusinessNumber() {
		return mBusinessNumber;
	}

	public String getBusinessTitle() {
		return mBusinessTitle;
	}

	public String getFamilyStoreNumber() {
		// May be null, since the constructor substitutes no default for this value.
		return mFamilyStoreNumber;
	}

	public String getInfo() {
		return mInfo;
	}

	/** Never null (getEncodeData escapes its line breaks). */
	public String getNote() {
		return mNote;
	}
}
