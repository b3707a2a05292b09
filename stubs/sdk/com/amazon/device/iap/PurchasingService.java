/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap, not served), a billing
 * service that is not rebuilt. It answers the registered listener on the main thread, as the store
 * would, and answers unpaid: a user and marketplace for getUserData, the requested SKUs unavailable
 * and no receipts unless a catalogue or receipts are given, and a purchase that fails. Only a test
 * may fill the catalogue or set paid.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** The store's products by SKU; empty unless a test fills it. */
    public static final Map<String, Product> catalogue = new HashMap<String, Product>();
    /** The user's receipts; empty unless a test or a paid purchase adds one. */
    public static final List<Receipt> receipts = new ArrayList<Receipt>();
    /** Whether the user pays for a purchase; false unless a test sets it. */
    public static boolean paid = false;
    public static String userId = "stand-in-user";
    public static String marketplace = "US";

    private static PurchasingListener sListener;

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static UserData user() {
        return new UserData(userId, marketplace);
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        post(new Runnable() { public void run() {
            sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user()));
        }});
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        if (skus.size() > 100) {
            throw new IllegalArgumentException("At most 100 SKUs");
        }
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(new Runnable() { public void run() {
            sListener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
        }});
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> copy = new ArrayList<Receipt>(receipts);
        post(new Runnable() { public void run() {
            sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user(), copy, false));
        }});
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt owned = null;
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku) && !r.isCanceled()) {
                owned = r;
            }
        }
        final PurchaseResponse response;
        if (!paid) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user(), null);
        } else if (owned != null) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user(), owned);
        } else {
            Receipt receipt = new Receipt("receipt-" + id, sku, ProductType.ENTITLED, false);
            receipts.add(receipt);
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user(), receipt);
        }
        post(new Runnable() { public void run() {
            sListener.onPurchaseResponse(response);
        }});
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
