// Stand-in for Google Play billing's purchase: Play's purchase JSON and its signature, as given
// (Play is not rebuilt; checking the signature is Play's and the game server's work).
package com.googlesdk.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses only the order id, SKU, token and payload; the library's Purchase also takes an item type
 * and reads the package name, purchase time and purchase state.
 */
public class Purchase {
  private final String mOriginalJson;
  private final String mSignature;
  private final String mOrderId;
  private final String mSku;
  private final String mToken;
  private final String mDeveloperPayload;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    mOrderId = o.optString("orderId");
    mSku = o.optString("productId");
    mToken = o.optString("purchaseToken");
    mDeveloperPayload = o.optString("developerPayload");
  }

  public String getOrderId() {
    return mOrderId;
  }

  public String getSku() {
    return mSku;
  }

  public String getToken() {
    return mToken;
  }

  public String getDeveloperPayload() {
    return mDeveloperPayload;
  }

  public String getOriginalJson() {
    return mOriginalJson;
  }

  public String getSignature() {
    return mSignature;
  }

  @Override
  public String toString() {
    return "PurchaseInfo:" + mOriginalJson;
  }
}
