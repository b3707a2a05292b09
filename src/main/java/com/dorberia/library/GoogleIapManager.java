/*
 * Connects to Google Play's in-app billing service as a bound service and passes product details
 * and purchase outcomes to the native layer. initialize binds to the service, and the connection
 * callback checks billing support before reporting readiness through nativeSetInitialized. It
 * keeps the binder in mService, which the query and purchase calls check first. queryInventory
 * pages through owned purchases, fetches details for the configured SKUs and pushes each one as a
 * purchasable. launchPurchaseFlow records mPurchasingSku and starts the buy intent;
 * handleActivityResult reads and clears that SKU when the activity forwards a result carrying
 * PURCHASE_REQUEST_CODE. dispose unbinds only while a service is held.
 */
package com.dorberia.library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dorberia.library.iaputil.Purchasable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app purchases through Google Play's in-app billing service, version 3.
 */
public class GoogleIapManager extends AndroidIapManager {
	/**
	 * Passed to startIntentSenderForResult; handleActivityResult ignores results carrying any
	 * other request code, so the two must stay the same value.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Null until a connection succeeds with billing supported, and null again after a disconnect
	 * or dispose; queryInventory and launchPurchaseFlow refuse to work while it is null.
	 */
	private IInAppBillingService mService = null;
	/**
	 * SKU of the purchase in flight, set just before the buy UI starts and consumed by
	 * handleActivityResult; a second launch before the result arrives overwrites it.
	 */
	private String mPurchasingSku = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// A binder that reports billing unsupported, or that throws, leaves ready false, and
			// the service is dropped so later calls see billing as unavailable.
			boolean ready = false;
			try {
				ready = mService != null && mService.isBillingSupported(API_VERSION,
						getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
			} catch (RemoteException e) {
				Log.OMG(e);
			}
			if (!ready) {
				Log.OMG("Google Play billing is not supported on this device");
				mService = null;
			}
			// The outcome is reported whether or not billing is ready.
			nativeSetInitialized(ready);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			nativeSetInitialized(false);
		}
	};

	private static String getPackageName() {
		return AppController.getContext().getPackageName();
	}

	@Override
	public void initialize() {
		Log.FYI("Initializing Google Play billing");
		// Setting the package makes the intent explicit to the Play Store app; Android 5.0 and
		// later reject implicit intents in bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback follows, so readiness is reported
		// as false here instead.
		if (!AppController.getContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.OMG("Google Play billing service is not available");
			nativeSetInitialized(false);
		}
	}

	/**
	 * Collects the owned in-app SKUs page by page: each getPurchases call returns a batch and a
	 * continuation token, and the loop repeats while that token is non-empty. A page whose
	 * response is not OK ends the loop and keeps what was gathered so far. Needs mService to be
	 * non-null.
	 */
	private Set<String> getOwnedSkus() throws RemoteException {
		Set<String> owned = new HashSet<String>();
		String continuationToken = null;
		do {
			Bundle purchases = mService.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			if (getResponseCode(purchases) != BILLING_RESPONSE_RESULT_OK) {
				break;
			}
			ArrayList<String> ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (ownedSkus != null) {
				owned.addAll(ownedSkus);
			}
			continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && !continuationToken.isEmpty());
		return owned;
	}

	@Override
	public void queryInventory() {
		// Both the service and the configured SKU map must exist; the map's values, not its keys,
		// are the product ids sent to Google Play.
		if (mService == null || getSKUs() == null) {
			Log.OMG("Unable to query inventory: billing is not ready");
			return;
		}
		try {
			Set<String> owned = getOwnedSkus();

			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(getSKUs().values()));
			Bundle details = mService.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, query);
			// A response that is not OK, or a missing DETAILS_LIST, abandons the whole query, so
			// no purchasable is updated.
			List<String> detailsList = getResponseCode(details) == BILLING_RESPONSE_RESULT_OK
					? details.getStringArrayList("DETAILS_LIST") : null;
			if (detailsList == null) {
				Log.OMG("Unable to get SKU details from Google Play");
				return;
			}
			for (String json : detailsList) {
				JSONObject o = new JSONObject(json);
				String sku = o.getString("productId");
				// price_amount_micros is the price in millionths of the currency unit, so 1990000
				// becomes 1.99. A missing field gives 0, which the next call shows as "FREE" in
				// place of the store's formatted price.
				double price = o.optLong("price_amount_micros", 0) / 1000000.0;
				Log.FYI("Updating native layer with purchasable: " + sku);
				// A product is marked owned only if the purchase pages fetched first listed it.
				nativeSetPurchasable(sku, o.optString("title"), o.optString("description"), price,
						price == 0.0 ? "FREE" : o.optString("price"), o.optString("price_currency_code"),
						owned.contains(sku));
			}
		} catch (RemoteException e) {
			Log.OMG(e);
		} catch (JSONException e) {
			// A malformed entry stops the loop, so the entries after it are not sent to the native
			// layer.
			Log.OMG(e);
		}
	}

	@Override
	public void launchPurchaseFlow(String sku) {
		Log.FYI("Beginning purchase of sku: " + sku);
		// Starting the buy intent needs a live activity, so a missing activity fails the purchase
		// at once.
		Activity activity = AppController.GetAppController().getCurrentActivity();
		if (mService == null || activity == null) {
			purchaseFailed(sku);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			// An item the user already owns is reported as restored, not failed, and no purchase
			// UI is shown.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				nativeSetTransactionResult(sku, PURCHASE_RESULT_RESTORED);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
				purchaseFailed(sku);
				return;
			}
			// Set before the UI starts so handleActivityResult can still name the SKU when the
			// result carries no purchase data.
			mPurchasingSku = sku;
			nativeSetTransactionResult(sku, PURCHASE_RESULT_IN_PROGRESS);
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
					new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			Log.OMG(e);
			purchaseFailed(sku);
		} catch (IntentSender.SendIntentException e) {
			Log.OMG(e);
			purchaseFailed(sku);
		}
	}

	/**
	 * Takes the purchase result that DorbeRiaActivity.onActivityResult receives. Returns false for
	 * results of other requests.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		// The pending SKU is cleared first so it cannot carry over into a later result.
		String sku = mPurchasingSku;
		mPurchasingSku = null;
		if (data == null) {
			purchaseFailed(sku);
			return true;
		}
		// getResponseCode treats missing extras as OK, so success also requires resultCode to be
		// RESULT_OK.
		int response = getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// On success the SKU reported is the productId inside the purchase JSON. Any
				// exception while parsing, including for absent data, reports failure for the
				// pending SKU instead.
				sku = new JSONObject(purchaseData).getString("productId");
			} catch (Exception e) {
				Log.OMG("Malformed purchase data: " + purchaseData);
				purchaseFailed(sku);
				return true;
			}
			Log.FYI("Purchase succeeded for sku " + sku + ", signature " + data.getStringExtra("INAPP_DATA_SIGNATURE"));
			nativeSetTransactionResult(sku, PURCHASE_RESULT_SUCCEEDED);
			// Pushes the cached purchasable again with owned set to true, so the native side sees
			// the item as owned without a new inventory query.
			Purchasable p = getPurchasableForSKU(sku);
			nativeSetPurchasable(sku, p.getTitle(), p.getDescription(), p.getDecimalPrice(),
					p.getFormattedPrice(), p.getPriceLocale(), true);
		} else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			nativeSetTransactionResult(sku, PURCHASE_RESULT_RESTORED);
		} else {
			purchaseFailed(sku);
		}
		return true;
	}

	/**
	 * RESPONSE_CODE may arrive as an Integer or a Long. A missing bundle or key counts as OK, and
	 * any other type yields -1, which matches neither handled code and so ends in failure.
	 */
	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Long ? (int) ((Long) o).longValue() : (o instanceof Integer ? (Integer) o : -1);
	}

	public void purchaseFailed(String sku) {
		Log.OMG("Purchase request failed for sku " + sku);
		nativeSetTransactionResult(sku, PURCHASE_RESULT_FAILED);
	}

	@Override
	public void dispose() {
		// Unbinds only while a service is held; after a disconnect or a failed support check
		// mService is already null and unbinding is skipped.
		if (mService != null) {
			AppController.getContext().unbindService(mServiceConnection);
			mService = null;
		}
	}
}
