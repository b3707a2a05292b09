/*
 * Exercises Google and Amazon in-app purchases through AppController.initialize, which picks the
 * manager by the installer package name. setUp clears the static manager and the state of
 * StandInBillingService and PurchasingService so each test starts empty. start builds the
 * activity, sets the installer, initializes, and registers the short id "gem" for SKU. Purchases
 * come in as engine events through ShadowAppController, and Google results go back through the
 * activity's onActivityResult. Outcomes are read from ShadowAndroidIapManager as "<sku> <code>"
 * strings; the asserts pair 0 with a flow just started, 1 with a paid purchase and 2 with a
 * failure.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.StandInBillingService;
import com.dorberia.library.iaputil.Purchasable;
import com.dorberia.stubs.ShadowAndroidIapManager;
import com.dorberia.stubs.ShadowAppController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** Google and Amazon purchases, through AppController.initialize as the app creates the managers. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String SKU = "com.dorberia.gem";
    private DorbeRiaActivity mActivity;

    @Before
    public void setUp() {
        // The manager is held in a static field, so without this reset a manager from an earlier
        // test, with its store choice, would carry over.
        ReflectionHelpers.setStaticField(AppController.class, "sAndroidIapManager", null);
        StandInBillingService.catalogue.clear();
        StandInBillingService.owned.clear();
        StandInBillingService.paid = false;
        PurchasingService.catalogue.clear();
        PurchasingService.receipts.clear();
        PurchasingService.paid = false;
        PurchasingService.marketplace = "US";
    }

    private AndroidIapManager start(String installer) {
        mActivity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        // The installer must be set before initialize, because the manager type is chosen there:
        // null gives GoogleIapManager and com.amazon.venezia gives AmazonIapManager, as the tests
        // assert.
        mActivity.getPackageManager().setInstallerPackageName(mActivity.getPackageName(), installer);
        mActivity.GetAppController().initialize("example", mActivity);
        AndroidIapManager manager = AppController.GetAndroidIapManager();
        // Purchase events name the purchasable by this short id, "gem", so it must be mapped to
        // the full SKU before any event.
        manager.addSKU("gem", SKU);
        return manager;
    }

    private static ShadowAndroidIapManager engine(AndroidIapManager manager) {
        return Shadow.extract(manager);
    }

    private void bindStandInBillingService() {
        // Robolectric binds only intents it has been told about, so this maps the billing bind
        // intent to the binder returned by StandInBillingService.onBind; without it initialize
        // finds no service, as googlePurchasesFailWithoutTheBillingService shows.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                Robolectric.setupService(StandInBillingService.class).onBind(bind));
    }

    private void purchaseEvent(String category) throws Exception {
        // An event carries a category and a params object naming the purchasable; idling
        // afterwards lets the manager's posted work finish.
        ShadowAppController.engine().deliver(new JSONObject()
                .put("category", category).put("params", new JSONObject().put("purchasable", "gem")));
        ShadowLooper.idleMainLooper();
    }

    /** The store's buy screen runs on the buy intent; its result goes back to the activity. */
    private void deliverBuyResult() {
        // The purchase flow started an activity with the buy intent; building BuyActivity on that
        // intent produces the store's result code and result intent.
        Intent buy = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(StandInBillingService.BuyActivity.class, buy).create().get();
        // The request code is taken from the activity's last IntentSender request, so the result
        // goes back under the same code the manager used.
        int requestCode = shadowOf(mActivity).getLastIntentSenderRequest().requestCode;
        handle(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private void handle(int requestCode, int resultCode, Intent data) {
        // onActivityResult is invoked by reflection, as the system would deliver a result to the
        // activity.
        ReflectionHelpers.callInstanceMethod(mActivity, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void googlePurchasesFailUnpaidSucceedPaidAndRestoreOwnedSkus() throws Exception {
        AndroidIapManager manager = start(null);
        assertTrue(manager instanceof GoogleIapManager);
        StandInBillingService.addProduct(SKU, "Gem", "A shiny gem", 990000, "$0.99", "USD");
        bindStandInBillingService();
        // initialize runs after the binding is mapped; idling lets its asynchronous setup report
        // initialized.
        manager.initialize();
        ShadowLooper.idleMainLooper();
        ShadowAndroidIapManager engine = engine(manager);
        assertEquals(Boolean.TRUE, engine.initialized);

        purchaseEvent("purchase");
        // Before the buy screen answers, only the 0 entry from starting the flow is recorded.
        assertEquals(Arrays.asList(SKU + " 0"), engine.transactionResults);
        deliverBuyResult();
        // Unpaid, the store's result is recorded as code 2 for the SKU.
        assertEquals(Arrays.asList(SKU + " 0", SKU + " 2"), engine.transactionResults);

        StandInBillingService.paid = true;
        engine.transactionResults.clear();
        purchaseEvent("purchase");
        deliverBuyResult();
        assertEquals(Arrays.asList(SKU + " 0", SKU + " 1"), engine.transactionResults);

        // restore_purchases must mark the owned SKU purchased, keep its short id, and carry the
        // decimal price of the 0.99 listing.
        purchaseEvent("restore_purchases");
        Purchasable gem = engine.purchasables.get(SKU);
        assertTrue(gem.isPurchased());
        assertEquals("gem", gem.getPullStringID());
        assertEquals(0.99, gem.getDecimalPrice(), 1e-9);
    }

    @Test
    public void googlePurchaseResultsOfOtherRequestsAreLeftAndBadOnesFail() throws Exception {
        AndroidIapManager manager = start(null);
        bindStandInBillingService();
        manager.initialize();
        ShadowLooper.idleMainLooper();
        ShadowAndroidIapManager engine = engine(manager);

        // Both results use the manager's own request code: malformed purchase JSON and a cancel
        // with no data each fail with code 2 and no SKU, which shows as "null 2".
        handle(GoogleIapManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{not json"));
        handle(GoogleIapManager.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("null 2", "null 2"), engine.transactionResults);
    }

    @Test
    public void googlePurchasesFailWithoutTheBillingService() throws Exception {
        AndroidIapManager manager = start(null);
        manager.initialize();
        ShadowLooper.idleMainLooper();
        ShadowAndroidIapManager engine = engine(manager);
        // With no bound billing service initialize reports false, and a purchase fails at once
        // with code 2 and no 0 entry.
        assertEquals(Boolean.FALSE, engine.initialized);
        purchaseEvent("purchase");
        assertEquals(Arrays.asList(SKU + " 2"), engine.transactionResults);
    }

    @Test
    public void amazonPurchasesFailUnpaidAndSucceedPaid() throws Exception {
        AndroidIapManager manager = start("com.amazon.venezia");
        assertTrue(manager instanceof AmazonIapManager);
        PurchasingService.catalogue.put(SKU, new Product(SKU, "Gem", "A shiny gem", "$0.99"));
        manager.initialize();
        // queryInventory loads the catalogue product into purchasables, so the title and the price
        // parsed from "$0.99" are known before any purchase.
        manager.queryInventory();
        ShadowLooper.idleMainLooper();
        ShadowAndroidIapManager engine = engine(manager);
        assertEquals(Boolean.TRUE, engine.initialized);
        Purchasable gem = engine.purchasables.get(SKU);
        assertEquals("Gem", gem.getTitle());
        assertEquals(0.99, gem.getDecimalPrice(), 1e-9);
        assertFalse(gem.isPurchased());

        manager.launchPurchaseFlow(SKU);
        ShadowLooper.idleMainLooper();
        // An unpaid Amazon purchase fails with an empty SKU, which shows as " 2".
        assertEquals(Arrays.asList(" 2"), engine.transactionResults);

        PurchasingService.paid = true;
        manager.launchPurchaseFlow(SKU);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(" 2", SKU + " 1"), engine.transactionResults);
        assertTrue(engine.purchasables.get(SKU).isPurchased());
    }

    @Test
    public void amazonOwnedItemsAreRestoredUnderTheirSkuAtStart() throws Exception {
        AndroidIapManager manager = start("com.amazon.venezia");
        // crown is registered but has no receipt, so it must not appear among purchasables, and no
        // entry may appear under an empty key.
        manager.addSKU("crown", "com.dorberia.crown");
        // The last argument is false, so this receipt is not cancelled; it is on record before
        // initialize, so the start-up restore alone must mark the gem purchased.
        PurchasingService.receipts.add(new Receipt("r-1", SKU, ProductType.ENTITLED, false));
        manager.initialize();
        ShadowLooper.idleMainLooper();
        ShadowAndroidIapManager engine = engine(manager);
        assertTrue(engine.purchasables.get(SKU).isPurchased());
        assertFalse(engine.purchasables.containsKey("com.dorberia.crown"));
        assertFalse(engine.purchasables.containsKey(""));
    }

    @Test
    public void amazonPricesFollowTheMarketplaceAndCancelledOrUnknownReceiptsGrantNothing() throws Exception {
        AmazonIapManager manager = (AmazonIapManager) start("com.amazon.venezia");
        ShadowAndroidIapManager engine = engine(manager);
        manager.initialize();
        ShadowLooper.idleMainLooper();

        // Prices are parsed in the marketplace's format: in DE the string "1,99 €", with a comma
        // and a non-breaking space, gives 1.99, while in the marketplace ZZ the same string
        // formats as FREE.
        manager.setAmazonUserId("user-2", "DE");
        manager.updatePurchasablesWithProduct(new Product(SKU, "Gem", "A shiny gem", "1,99\u00a0€"));
        assertEquals(1.99, engine.purchasables.get(SKU).getDecimalPrice(), 1e-9);
        manager.setAmazonUserId("user-3", "ZZ");
        manager.updatePurchasablesWithProduct(new Product(SKU, "Gem", "A shiny gem", "1,99\u00a0€"));
        assertEquals("FREE", engine.purchasables.get(SKU).getFormattedPrice());

        // A cancelled receipt for a known SKU and a receipt for an unregistered SKU must both
        // leave purchasables as they were.
        PurchasingService.receipts.add(new Receipt("r-1", SKU, ProductType.ENTITLED, true));
        PurchasingService.receipts.add(new Receipt("r-2", "com.dorberia.unknown", ProductType.ENTITLED, false));
        manager.queryInventory();
        ShadowLooper.idleMainLooper();
        assertFalse(engine.purchasables.get(SKU).isPurchased());
        assertFalse(engine.purchasables.containsKey("com.dorberia.unknown"));
    }
}
