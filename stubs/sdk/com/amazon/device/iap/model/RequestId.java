/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not served): a billing service that is
 * not rebuilt. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class RequestId {
    private static int sNext = 1;
    private final String mId;

    public RequestId() {
        synchronized (RequestId.class) {
            mId = "request-" + (sNext++);
        }
    }

    @Override
    public String toString() {
        return mId;
    }
}
