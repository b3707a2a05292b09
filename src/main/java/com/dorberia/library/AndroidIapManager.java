/*
 * Base for store-specific purchase managers: it holds the pull-string-ID-to-SKU map, the
 * transaction result codes passed to native, and the native bridge methods, and leaves
 * initialization, inventory queries, purchasing and disposal to subclasses.
 */
package com.dorberia.library;

import com.dorberia.library.iaputil.Purchasable;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidIapManager {

	public static final int PURCHASE_RESULT_IN_PROGRESS = 0;
	public static final int PURCHASE_RESULT_SUCCEEDED = 1;
	public static final int PURCHASE_RESULT_FAILED = 2;
	public static final int PURCHASE_RESULT_RESTORED = 3;
	public static final int PURCHASE_RESULT_DEFERRED = 4;

	/**
	 * Keyed by pull-string ID and created on the first addSKU, so it is null until then; adding an
	 * existing ID overwrites its SKU.
	 */
	private Map<String, String> mapSkus;

	abstract public void initialize();

	abstract public void queryInventory();

	abstract public void launchPurchaseFlow(String sku);

	abstract public void dispose();

	public void addSKU(String pullstringid, String sku) {
		if (mapSkus == null) {
			mapSkus = new HashMap<String, String>();
		}
		Log.FYI("Adding PullStringID and SKU to inventory: <" + pullstringid
				+ "," + sku + ">");
		mapSkus.put(pullstringid, sku);
	}

	public Map<String, String> getSKUs() {
		return mapSkus;
	}

	/**
	 * Native fills a fresh object for the SKU; nothing is cached here.
	 */
	public Purchasable getPurchasableForSKU(String sku) {
		Purchasable p = new Purchasable();
		nativeGetPurchasableForSKU(sku, p);
		return p;
	}

	/**
	 * Reverse lookup by linear scan. If several IDs share a SKU, the first in HashMap order wins,
	 * and an empty string means the SKU is absent.
	 */
	public String getPullstringIDFromSku(String sku) {
		for (Map.Entry<String, String> pair : getSKUs().entrySet()) {
			if (pair.getValue().equals(sku)) {
				return pair.getKey();
			}
		}
		return "";
	}

	// native calls active in this class

	public final native void nativeSetInitialized(boolean ready);

	public final native void nativeSetPurchasable(String id, String title,
			String description, double price, String priceString,
			String currency, boolean purchased);

	public final native void nativeSetTransactionResult(String id, int result);

	public final native void nativeGetPurchasableForSKU(String id,
			Object purchasable);
}
