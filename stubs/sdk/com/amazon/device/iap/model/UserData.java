/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not served): a billing service that is
 * not rebuilt. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() { return mUserId; }
    public String getMarketplace() { return mMarketplace; }
}
