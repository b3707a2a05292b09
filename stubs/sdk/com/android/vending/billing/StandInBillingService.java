/*
 * Stand-in for Google Play's billing service (a store that is not rebuilt). It answers unpaid:
 * billing supported, the details of the SKUs in its catalogue, the purchases in owned (none unless
 * a paid buy or a test adds one), and a buy screen (BuyActivity) where the user does not pay. Only
 * a test may set paid. A run binds onBind's binder as Android would bind the store's service.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInBillingService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** Product details JSON by SKU, as the store lists them. */
    public static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** SKUs the user owns. */
    public static final Set<String> owned = new LinkedHashSet<String>();
    /** Whether the user pays on the buy screen; false unless a test sets it. */
    public static boolean paid = false;

    /** Adds a product; price in micros, e.g. 990000 for 0.99. */
    public static void addProduct(String sku, String title, String description, long priceMicros, String price, String currency) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                    .put("description", description).put("price_amount_micros", priceMicros).put("price", price)
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    if (catalogue.containsKey(sku)) {
                        details.add(catalogue.get(sku).toString());
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", RESULT_OK);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = new Bundle();
                if (owned.contains(sku)) {
                    b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return b;
                }
                Intent buy = new Intent(StandInBillingService.this, BuyActivity.class)
                        .putExtra("sku", sku).putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
                b.putInt("RESPONSE_CODE", RESULT_OK);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", RESULT_OK);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
                return b;
            }
        };
    }

    /**
     * The store's buy screen: a paying user gets the purchase (RESULT_OK with its data and a
     * signature); otherwise the user cancels.
     */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent result = new Intent();
            if (paid) {
                owned.add(sku);
                String data = "{\"orderId\":\"stand-in." + System.nanoTime() + "\",\"packageName\":\""
                        + getIntent().getStringExtra("packageName") + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"developerPayload\":\""
                        + getIntent().getStringExtra("developerPayload") + "\"}";
                result.putExtra("RESPONSE_CODE", StandInBillingService.RESULT_OK);
                result.putExtra("INAPP_PURCHASE_DATA", data);
                result.putExtra("INAPP_DATA_SIGNATURE", "unsigned");
                setResult(Activity.RESULT_OK, result);
            } else {
                result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                setResult(Activity.RESULT_CANCELED, result);
            }
            finish();
        }
    }
}
