/*
 * Holds one store item's details, all set together by SetPurchasable, plus a purchased flag that
 * setPurchased can change alone.
 */
package com.dorberia.library.iaputil;

public class Purchasable
{
	/**
	 * Until SetPurchasable runs, every string getter returns an empty string, getDecimalPrice
	 * returns 0 and isPurchased returns false.
	 */
	private String	mTitle			= "";
	private String	mPullStringID	= "";
	private String	mDescription	= "";
	private String	mSku			= "";
	private double	mDecimalPrice	= 0;
	private String	mFormattedPrice	= "";
	private String	mPriceLocale	= "";
	private boolean	mPurchased		= false;

	/**
	 * Overwrites all eight fields with the arguments as given; a null argument replaces the empty
	 * default, so its getter then returns null.
	 */
	public void SetPurchasable(String title, String pullstring, String desc, String sku, double decimal, String price,
			String locale, boolean purchased)
	{
		mTitle = title;
		mPullStringID = pullstring;
		mDescription = desc;
		mSku = sku;
		mDecimalPrice = decimal;
		mFormattedPrice = price;
		mPriceLocale = locale;
		mPurchased = purchased;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPullStringID()
	{
		return mPullStringID;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getSku()
	{
		return mSku;
	}

	public double getDecimalPrice()
	{
		return mDecimalPrice;
	}

	public String getFormattedPrice()
	{
		return mFormattedPrice;
	}

	public String getPriceLocale()
	{
		return mPriceLocale;
	}

	public boolean isPurchased()
	{
		return mPurchased;
	}

	/**
	 * Leaves every other field as set.
	 */
	public void setPurchased(boolean purchased)
	{
		this.mPurchased = purchased;
	}
}
