// Stand-in for the app-store billing helper: there is no store here, so nothing is ever bought.
package com.garsavik.speechkeys.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result);
  }

  private final List<String> owned = new ArrayList<String>();

  public IabHelper(Context context, String key) {
  }

  // only tests call this: the stand-in has no store
  public void addOwnedProduct(String sku) {
    owned.add(sku);
  }

  public void startSetup(OnIabSetupFinishedListener listener) {
    listener.onIabSetupFinished(new IabResult(0));
  }

  public void queryInventoryAsync(boolean details, List<String> items, List<String> subs, QueryInventoryFinishedListener listener) {
    listener.onQueryInventoryFinished(new IabResult(0), new Inventory(new ArrayList<String>(owned)));
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
    // Calls the listener at once with no purchase screen, unlike a store flow; only a sku given to
    // addOwnedProduct succeeds, any other gets the failure result.
    listener.onIabPurchaseFinished(new IabResult(owned.contains(sku) ? 0 : -1005));
  }

  public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
    launchPurchaseFlow(activity, sku, requestCode, listener);
  }
}
