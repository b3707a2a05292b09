/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not served): a billing service that is
 * not rebuilt. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId() { return mReceiptId; }
    public String getSku() { return mSku; }
    public ProductType getProductType() { return mProductType; }
    public boolean isCanceled() { return mCanceled; }

    public String toJSON() {
        return "{\"receiptId\":\"" + mReceiptId + "\",\"sku\":\"" + mSku + "\",\"productType\":\""
                + mProductType + "\",\"canceled\":" + mCanceled + "}";
    }
}
