/*
 * Connects Amazon's in-app purchasing service to the native layer by turning asynchronous service
 * callbacks into native purchasable and transaction updates. The constructor registers an inner
 * listener, and initialize marks native as ready and, on the Kindle store, asks for user data and
 * the full purchase history. The listener stores the user ID and marketplace through
 * setAmazonUserId and routes products and receipts into the update methods. Those methods merge
 * results into a per-SKU set and push each change to native through addPurchasable. Price parsing
 * reads the stored marketplace, so it relies on a user-data response having been handled first.
 */
package com.dorberia.library;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorberia.library.iaputil.Purchasable;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class AmazonIapManager extends AndroidIapManager {
	/**
	 * Immutable pair; setAmazonUserId replaces the whole object rather than changing fields.
	 */
	public class AmazonUserData {
		private final String amazonUserId;
		private final String amazonMarketplace;

		public String getAmazonUserId() {
			return amazonUserId;
		}

		public String getAmazonMarketplace() {
			return amazonMarketplace;
		}

		public AmazonUserData(String amazonUserId, String amazonMarketplace) {
			this.amazonUserId = amazonUserId;
			this.amazonMarketplace = amazonMarketplace;
		}
	}

	/**
	 * Set only by setAmazonUserId: filled on a successful user-data, purchase or purchase-updates
	 * response and cleared to null on a failed user-data response.
	 */
	private AmazonUserData mUserData = null;

	/**
	 * HashSet equality comes from Purchasable itself, so one entry per SKU is kept by
	 * addPurchasable removing any same-SKU entry before adding.
	 */
	private Set<Purchasable> mPurchasables = new HashSet<Purchasable>();

	/**
	 * Field initializers run before the constructor body, so the listener already exists when it
	 * is registered.
	 */
	private AmazonPurchasingListener mListener = new AmazonPurchasingListener(
			this);

	public AmazonIapManager() {

		PurchasingService.registerListener(AppController.getContext(),
				mListener);
	}

	@Override
	public void initialize() {
		// set AndroidIapManager object to "ready" state so we can start using
		// the object
		nativeSetInitialized(true);

		// Off the Kindle store nothing is requested, so no callbacks arrive, though native is
		// still marked initialized.
		if (Utils.IsKindleAppStore()) {
			Log.FYI("Initializing Amazon IAP User Data");
			PurchasingService.getUserData();
			Log.FYI("Initializing Amazon purchase updates");
			// Passing true asks Amazon for all receipts from the beginning rather than only those
			// since the last call.
			PurchasingService.getPurchaseUpdates(true);
		}
	}

	/**
	 * Uses the first available locale whose country matches the marketplace code, e.g. "US" gives
	 * a US currency format that parses "$1.99" to 1.99. It returns 0.0 when no locale matches or
	 * parsing throws.
	 */
	private double ParsePriceString(String price) {
		double d = 0.0;

		// make a NumberFormat instance based on the amazon marketplace
		NumberFormat nf = null;
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getCountry().equalsIgnoreCase(
					mUserData.getAmazonMarketplace())) {

				nf = NumberFormat.getCurrencyInstance(l);
				break;
			}
		}

		if (nf == null) {
			Log.OMG("Unable to find usable locale for marketplace '"
					+ mUserData.getAmazonMarketplace()
					+ "'; price will be reported as 0!");
		} else {
			// parse the string, specifying that we should get a Double
			try {
				d = nf.parse(price).doubleValue();
			} catch (ParseException e) {
				Log.OMG("Unable to parse price string '" + price
						+ "'; price will be reported as 0!");
			}
		}

		return d;
	}
	
	/**
	 * Linear scan by SKU; on a miss, native fills a fresh object, which is not added to the set
	 * here but later by addPurchasable.
	 */
	private Purchasable getPurchasableFromSku(String sku) {
	    Iterator<Purchasable> iterator = mPurchasables.iterator();
	    Purchasable purchasable;
	    while (iterator.hasNext()) {
	        purchasable = iterator.next();
	        if (purchasable.getSku().equals(sku)) {
	            return purchasable;
	        }
	    }
	    // couldn't find the purchasable we were hoping for; create a new one
	    purchasable = getPurchasableForSKU(sku);
	    return purchasable;
	}
	
	/**
	 * Removes only the first entry with a matching SKU, found by scanning because the set is not
	 * keyed by SKU.
	 */
	private void removePurchasableWithSku(String sku) {
	    Purchasable pur = null;
	    for (Purchasable p : mPurchasables) {
	        if (p.getSku().equals(sku)) {
	            pur = p;
	            break;
	        }
	    }
	        
	    if (pur != null) {
	        mPurchasables.remove(pur);
	    }
	}

	
	/**
	 * Removing first makes the set hold the updated object; native then receives every field,
	 * including the purchased flag.
	 */
	private void addPurchasable(Purchasable p) {
	    // remove any purchasable that exists with the same sku
	    removePurchasableWithSku(p.getSku());
	    
		mPurchasables.add(p);
		
		// pass the new/updated purchasable object to native
		Log.FYI("Updating native layer with purchasable: " + p.getSku());
		nativeSetPurchasable(p.getSku(), p.getTitle(), p.getDescription(),
				p.getDecimalPrice(), p.getFormattedPrice(), p.getPriceLocale(), p.isPurchased());
	}
	
	/**
	 * Keeps the existing purchased flag and replaces title, description and price from Amazon's
	 * product data. If the purchasable has no pull-string ID, it falls back to a reverse lookup in
	 * the SKU map and stops when that is empty too.
	 */
	public void updatePurchasablesWithProduct(Product p) {
		String sku = p.getSku();
		
		Purchasable pur = getPurchasableFromSku(sku);

		String pullstring = pur.getPullStringID();
		if (pullstring.isEmpty()) {
		    // if this is a brand new object, try another way to get it's
		    // pullstring id, since endless retries will only print OMG statements
		    pullstring = getPullstringIDFromSku(sku);
		    
		    // if we still couldn't find the pullstring, just abort now
		    if (pullstring.isEmpty()) {
		        Log.OMG("Unable to find SKU " + sku + " in content; aborting");
	            return;
		    }
		}

		// parse the string from java.lang.String to double
		double price = ParsePriceString(p.getPrice());

		// Amazon gives us the localized price info as a string... skip 'em on
		// free IAPs
		String priceString;
		// A parsed price of exactly zero is shown as "FREE"; any other price keeps Amazon's
		// localized string unchanged.
		if (price == 0.0) {
			priceString = "FREE";
		} else {
			priceString = p.getPrice();
		}

		pur.SetPurchasable(p.getTitle(), pullstring, p.getDescription(), sku, price,
				priceString, mUserData.getAmazonMarketplace(), pur.isPurchased());
		
		addPurchasable(pur);
	}
	
	/**
	 * Changes only the purchased flag, after checking that the SKU is known either on the
	 * purchasable or in the SKU map.
	 */
	public void updatePurchasablesWithReceipt(Receipt r) {
	    String sku = r.getSku();
	    
        Purchasable pur = getPurchasableFromSku(sku);

        String pullstring = pur.getPullStringID();
        if (pullstring.isEmpty()) {
            // if this is a brand new object, try another way to get it's
            // pullstring id, since endless retries will only print OMG statements
            
            // if we still couldn't find the pullstring, just abort now
            if (getPullstringIDFromSku(sku).isEmpty()) {
                Log.OMG("Unable to find SKU " + sku + " in content; aborting");
                return;
            }
        }
        
        // check to see if this purchasable has been cancelled
        // i.e. refunded
        pur.setPurchased(!r.isCanceled());
            
        addPurchasable(pur);
	}
	
	/**
	 * Requests product data for every SKU in the map; answers arrive in onProductDataResponse. The
	 * purchase-history request is sent even if the product request throws.
	 */
	@Override
	public void queryInventory() {
		try {
			// Get the product data associated with the list of SKUs.
			PurchasingService.getProductData(new HashSet<String>(
					getSKUs().values()));
		} catch (IllegalArgumentException e) {
			Log.OMG("Attempted to retrieve more than 100 skus");
		}
		PurchasingService.getPurchaseUpdates(true);
	}

	/**
	 * The outcome arrives later in onPurchaseResponse.
	 */
	@Override
	public void launchPurchaseFlow(String sku) {

		Log.FYI("Beginning purchase of sku: " + sku);

		PurchasingService.purchase(sku);
	}

	@Override
	public void dispose() {
	}

	/**
	 * A null ID clears the user data. A new ID replaces it, while the same ID keeps the existing
	 * object even if the marketplace differs, e.g. ("u1","US") then ("u1","DE") still holds "US".
	 */
	public void setAmazonUserId(String newAmazonUserId,
			String newAmazonMarketplace) {
		if (newAmazonUserId == null) {
			if (mUserData != null) {
				mUserData = null;
			}
		} else if (mUserData == null
				|| !newAmazonUserId.equals(mUserData.getAmazonUserId())) {
			mUserData = new AmazonUserData(newAmazonUserId, newAmazonMarketplace);
		}
	}

	/**
	 * Only entitlements are handled. New purchases go through the grant or revoke path, which
	 * reports a transaction result; receipts from purchase history only refresh the cached
	 * purchasable.
	 */
	public void handleReceipt(String requestId, Receipt receipt,
			UserData userData, boolean isNewPurchase) {

		switch (receipt.getProductType()) {
		case ENTITLED:
			// grant entitlement based on validation result
			if (isNewPurchase) {
				handleEntitlementPurchase(receipt, userData);
			} else {
			    updatePurchasablesWithReceipt(receipt);
			}

			break;
		default:

			break;
		}
	}

	public void purchaseFailed(String sku) {
		Log.OMG("Purchase request failed for sku " + sku);
		nativeSetTransactionResult(sku, PURCHASE_RESULT_FAILED);
	}

	/*
	 * Once the receipt is verified, grant the entitlement by sending
	 * notifyFulfillment and record the fulfilled purchase.
	 */
	private void grantEntitlementPurchase(Receipt receipt, UserData userData) {
		// A receipt is fulfilled only if its SKU is one of the SKU map's values; otherwise Amazon
		// is told it is unavailable. Any throwable is logged and not passed on.
		try {
			// check client-side inventory table to see if this receipt is valid
			if (!getSKUs().values().contains(receipt.getSku())) {
				Log.FYI("The SKU [" + receipt.getSku()
						+ "] in the receipt is not valid anymore ");
				PurchasingService.notifyFulfillment(receipt.getReceiptId(),
						FulfillmentResult.UNAVAILABLE);
			} else {
				saveEntitlementPurchase(receipt, userData.getUserId());
				PurchasingService.notifyFulfillment(receipt.getReceiptId(),
						FulfillmentResult.FULFILLED);
			}
		} catch (Throwable e) {
			Log.OMG("Failed to grant entitlement purchase, with error "
					+ e.getMessage());
		}
	}

	/*
	 * Receipts are not verified remotely; every receipt is treated as valid.
	 */
	private boolean verifyReceiptFromYourService(String receiptId,
			UserData userData) {

		final boolean verified = true;
		return verified;
	}

	/**
	 * Native gets the success result before the purchasable update is pushed.
	 */
	private void saveEntitlementPurchase(Receipt receipt, String userId) {
		Log.FYI("Saving record of entitlement purchase to foundation base class");
		nativeSetTransactionResult(receipt.getSku(), PURCHASE_RESULT_SUCCEEDED);
		
		// cache receipt info that's relevant
		updatePurchasablesWithReceipt(receipt);
	}

	/**
	 * Canceled receipts take the revoke path; others are granted once verification passes.
	 */
	private void handleEntitlementPurchase(Receipt receipt, UserData userData) {
		try {
			if (receipt.isCanceled()) {
				revokeEntitlement(receipt, userData.getUserId());
			} else if (verifyReceiptFromYourService(receipt.getReceiptId(),
					userData)) {
				grantEntitlementPurchase(receipt, userData);
			}
		} catch (Throwable e) {
			Log.OMG("Exception while handling purchase");
		}
	}

	private void revokeEntitlement(Receipt receipt, String userId) {
	}

	/**
	 * Receives the Amazon service callbacks and forwards their data to the owning manager.
	 */
	public class AmazonPurchasingListener implements PurchasingListener {

		private final AmazonIapManager mManager;

		public AmazonPurchasingListener(AmazonIapManager iapManager) {
			mManager = iapManager;
		}

		@Override
		public void onUserDataResponse(UserDataResponse response) {
			Log.FYI("onGetUserDataResponse: requestId ("
					+ response.getRequestId() + ") userIdRequestStatus: "
					+ response.getRequestStatus() + ")");

			UserDataResponse.RequestStatus status = response.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				Log.FYI("onUserDataResponse: get user id ("
						+ response.getUserData().getUserId() + ", marketplace ("
						+ response.getUserData().getMarketplace() + ") ");
				mManager.setAmazonUserId(response.getUserData().getUserId(),
						response.getUserData().getMarketplace());
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.FYI("onUserDataResponse failed, status code is " + status);
				mManager.setAmazonUserId(null, null);
				break;
			default:
				break;
			}
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			final ProductDataResponse.RequestStatus status = response
					.getRequestStatus();
			Log.FYI("onProductDataResponse: RequestStatus (" + status + ")");

			switch (status) {
			case SUCCESSFUL:
				Log.FYI("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

				// Each returned product updates its purchasable and native; unavailable SKUs are
				// only counted in the log.
				for (Product p : response.getProductData().values()) {
					Log.FYI("Updating java purchasables with product: " + p.toString());
					mManager.updatePurchasablesWithProduct(p);
				}

				Set<String> unavailableSkus = response.getUnavailableSkus();
				Log.FYI("onProductDataResponse: " + unavailableSkus.size()
						+ " unavailable skus");
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.FYI("onProductDataResponse: failed, should retry request");
				break;
			default:
				break;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			final String requestId = response.getRequestId().toString();
			final String userId = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = response
					.getRequestStatus();
			Log.FYI("onPurchaseResponse: requestId (" + requestId + ") userId ("
					+ userId + ") purchaseRequestStatus (" + status + ")");

			final Receipt receipt = response.getReceipt();

			switch (status) {
			case SUCCESSFUL:
				// User data is refreshed before the receipt is handled.
				mManager.setAmazonUserId(response.getUserData().getUserId(),
						response.getUserData().getMarketplace());
				Log.FYI("onPurchaseResponse: receipt json:"
						+ receipt.toJSON());
				mManager.handleReceipt(response.getRequestId().toString(),
						receipt, response.getUserData(), true);
				break;
			case ALREADY_PURCHASED:
				Log.FYI("onPurchaseResponse: already purchased, setting sku to PURCHASE_RESTORED");
				// Reports the SKU as restored straight to native without changing the cached
				// purchasables.
				final String sku = receipt.getSku();
				nativeSetTransactionResult(sku, PURCHASE_RESULT_RESTORED);
				break;
			case INVALID_SKU:
				Log.FYI("onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
				final Set<String> unavailableSkus = new HashSet<String>();
				unavailableSkus.add(response.getReceipt().getSku());
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.FYI("onPurchaseResponse: failed so remove purchase request from local storage");
				mManager.purchaseFailed("");
				break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

			Log.FYI("onPurchaseUpdatesResponse: requestId ("
					+ response.getRequestId()
					+ ") purchaseUpdatesResponseStatus ("
					+ response.getRequestStatus()
					+ ") userId ("
					+ response.getUserData().getUserId() + ")");

			final PurchaseUpdatesResponse.RequestStatus status = response
					.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				mManager.setAmazonUserId(response.getUserData().getUserId(),
						response.getUserData().getMarketplace());
				// Receipts from history are passed with isNewPurchase false, so they update the
				// cache without granting again.
				for (final Receipt receipt : response.getReceipts()) {

					mManager.handleReceipt(response.getRequestId().toString(),
							receipt, response.getUserData(), false);
				}

				// Requests the next page without resetting; that page comes back through this
				// method, repeating until hasMore is false.
				if (response.hasMore()) {
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.FYI("onProductDataResponse: failed, should retry request");
				break;
			default:
				break;
			}
		}
	}
}
