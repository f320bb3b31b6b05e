/*
 * Short-lived screen that runs one billing purchase flow and broadcasts its outcome. Callers set
 * the product id and billing helper in the static fields before starting it. onCreate launches the
 * flow, and the purchase callback broadcasts success or failure locally and then finishes. While
 * resumed, it listens for a local broadcast and records in shared preferences that it is active.
 */
package com.garsavik.speechkeys;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garsavik.speechkeys.billing.IabHelper;
import com.garsavik.speechkeys.billing.IabResult;
import com.garsavik.speechkeys.billing.Inventory;

public class PurchaseActivity extends AppCompatActivity implements IabHelper.OnIabPurchaseFinishedListener {
  static String productId;
  static Inventory inventory;
  static IabHelper billing;
  CloseActivityReceiver broadcastReceiver;

  public static void setProductId(String id) {
    productId = id;
  }

  public static void setInventory(Inventory inv) {
    inventory = inv;
  }

  public static void setBillingProcessor(IabHelper helper) {
    billing = helper;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastReceiver = new CloseActivityReceiver(this);
    // Without a billing helper the screen reports failure and closes at once.
    if (billing == null) {
      sendResult(false);
    } else if ("speechkeys_subscription".equals(productId)) {
      billing.launchSubscriptionPurchaseFlow(this, productId, 10001, this);
    } else {
      billing.launchPurchaseFlow(this, "speechkeys_life", 10001, this);
    }
  }

  @Override
  public void onIabPurchaseFinished(IabResult result) {
    sendResult(result.isSuccess());
  }

  private void sendResult(boolean result) {
    Intent intent = new Intent("purchase_activity_intent");
    intent.putExtra("purchase_activity_result", result);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("local_acitivity_broadcast"));
    // commit writes the flag synchronously, so readers see it as soon as this returns.
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(getString(R.string.key_is_purchase_activity_active), true).commit();
  }

  @Override
  protected void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(getString(R.string.key_is_purchase_activity_active), false).commit();
  }
}
