/*
 * Stand-in for the native engine's purchase store behind AndroidIapManager's natives: keeps the
 * purchasables the managers report, fills a Purchasable on request (a SKU handed over with addSKU and
 * not yet reported has only its SKU and pullstring ID), and records the initialized
 * state and each transaction result ("sku result", oldest first).
 */
package com.dorberia.stubs;

import com.dorberia.library.AndroidIapManager;
import com.dorberia.library.iaputil.Purchasable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(AndroidIapManager.class)
public class ShadowAndroidIapManager {
    @RealObject private AndroidIapManager realManager;

    public Boolean initialized;
    public final Map<String, Purchasable> purchasables = Collections.synchronizedMap(new HashMap<String, Purchasable>());
    public final List<String> transactionResults = Collections.synchronizedList(new ArrayList<String>());

    @Implementation protected void nativeSetInitialized(boolean ready) { initialized = ready; }

    @Implementation
    protected void nativeSetPurchasable(String id, String title, String description, double price,
            String priceString, String currency, boolean purchased) {
        Purchasable p = new Purchasable();
        p.SetPurchasable(title, realManager.getPullstringIDFromSku(id), description, id, price, priceString, currency, purchased);
        purchasables.put(id, p);
    }

    @Implementation protected void nativeSetTransactionResult(String id, int result) { transactionResults.add(id + " " + result); }

    @Implementation
    protected void nativeGetPurchasableForSKU(String id, Object purchasable) {
        Purchasable known = purchasables.get(id);
        if (known != null) {
            ((Purchasable) purchasable).SetPurchasable(known.getTitle(), known.getPullStringID(), known.getDescription(),
                    id, known.getDecimalPrice(), known.getFormattedPrice(), known.getPriceLocale(), known.isPurchased());
        } else if (!realManager.getPullstringIDFromSku(id).isEmpty()) {
            // The engine knows each SKU it handed over with addSKU, before any store data arrives.
            ((Purchasable) purchasable).SetPurchasable("", realManager.getPullstringIDFromSku(id), "", id, 0, "", "", false);
        }
    }
}
