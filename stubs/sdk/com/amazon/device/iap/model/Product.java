/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not served): a billing service that is
 * not rebuilt. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    /** price is the localized price string, e.g. "$0.99". */
    public Product(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }

    @Override
    public String toString() {
        return mSku + " (" + mTitle + ", " + mPrice + ")";
    }
}
