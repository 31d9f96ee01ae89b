// Stand-in for Google Play in-app billing (Play and its billing service are not rebuilt). Play's
// record of owned purchases lives as long as the process and starts empty, so nothing is paid
// until Play's purchase screen answers with a purchase. Listeners are called at once, on the
// calling thread.
package com.googlesdk.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Plays Play's billing inside the process: setup always succeeds at once, an open purchase flow is
 * the only thing that blocks another operation, a paid answer is added to sOwned, and consume
 * removes entries by token.
 */
public class IabHelper {
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  static final int IABHELPER_BAD_RESPONSE = -1002;
  static final int IABHELPER_USER_CANCELLED = -1005;

  /** Play's record of the user's owned purchases, by SKU. */
  static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

  private boolean mDebugLog = false;
  private int mRequestCode;
  private OnIabPurchaseFinishedListener mPurchaseListener;

  /**
   * Both arguments are ignored, so no purchase signature is ever checked; the library's helper
   * verifies each purchase with this key.
   */
  public IabHelper(Context ctx, String base64PublicKey) {
  }

  public void enableDebugLogging(boolean enable) {
    mDebugLog = enable;
  }

  private void logDebug(String msg) {
    if (mDebugLog) {
      Log.d("IabHelper", msg);
    }
  }

  private void checkNotAsync(String operation) throws IabAsyncInProgressException {
    if (mPurchaseListener != null) {
      throw new IabAsyncInProgressException("Can't start async operation (" + operation
          + ") because a purchase flow is in progress.");
    }
  }

  public void startSetup(OnIabSetupFinishedListener listener) {
    logDebug("Billing service connected.");
    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
  }

  public void queryInventoryAsync(QueryInventoryFinishedListener listener)
      throws IabAsyncInProgressException {
    checkNotAsync("refresh inventory");
    logDebug("Owned items: " + sOwned.keySet());
    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
        "Inventory refresh successful."), new Inventory(new LinkedHashMap<String, Purchase>(sOwned)));
  }

  /** Starts Play's purchase screen; its answer comes back through handleActivityResult. */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
    checkNotAsync("launchPurchaseFlow");
    logDebug("Constructing buy intent for " + sku);
    mRequestCode = requestCode;
    mPurchaseListener = listener;
    act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
        .putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != mRequestCode || mPurchaseListener == null) {
      return false;
    }
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    mPurchaseListener = null;
    String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
    // Every failed answer is reported here as USER_CANCELLED; the library tells a canceled screen
    // apart from a bad response or an error response code.
    if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null
        || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_RESPONSE_RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
          "Purchase not completed (result code " + resultCode + ")."), null);
      return true;
    }
    try {
      Purchase purchase = new Purchase(purchaseData, signature);
      sOwned.put(purchase.getSku(), purchase);
      listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    } catch (JSONException e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
          "Failed to parse purchase data."), null);
    }
    return true;
  }

  public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
      throws IabAsyncInProgressException {
    checkNotAsync("consume");
    boolean owned = sOwned.values().removeIf(p -> p.getToken().equals(purchase.getToken()));
    listener.onConsumeFinished(purchase, owned
        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
            "Error consuming sku " + purchase.getSku()));
  }

  /** Drops a purchase flow still waiting for Play's answer. */
  public void disposeWhenFinished() {
    logDebug("Disposing.");
    // The helper stays usable afterwards; the library's disposed helper refuses later calls.
    mPurchaseListener = null;
  }

  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }
}
