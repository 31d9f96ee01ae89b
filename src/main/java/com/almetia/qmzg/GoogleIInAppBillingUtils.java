/*
 * Runs in-app purchases through the billing helper, which is held by a lazily created singleton.
 * It replays owned purchases and consumes each one once the game has handled it. init builds the
 * helper, and after a successful setup queryInventory collects owned purchases into
 * inventory_list. Purchases whose developer payload equals the current "zone_user" key, or whose
 * SKU is the pre product, are copied to curInventory_list, and the first of them is reported
 * through paySuccess. startPay launches a purchase tagged with that key, and its listener records
 * and reports the result in the same way. payend consumes the order held in mCurOrderId, and the
 * consume listener then drops that order and starts consuming the next pending one for the zone.
 * Every outcome reaches native code as JSON, with ret 0 for success and 1 for failure.
 */
package com.almetia.qmzg;

import android.content.Intent;
import android.util.Log;

import com.googlesdk.iab.util.IabHelper;
import com.googlesdk.iab.util.IabResult;
import com.googlesdk.iab.util.Inventory;
import com.googlesdk.iab.util.Purchase;
import com.sdk.GameSdkJniCallback;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIInAppBillingUtils {
  /**
   * Shared instance, created by the first getInstance call and returned by every later call.
   */
  private static GoogleIInAppBillingUtils googleIInAppBillingUtils = null;
  private String TAG = "GPIInAppBilling";
  /**
   * Stays null until the first init call; once it is set, later init calls only refresh the zone
   * key and filter the cached purchases again.
   */
  private AppActivity mActivity = null;
  /**
   * Every owned purchase found by a query or bought in this process, for all zones; it is static,
   * so all callers share it.
   */
  public static Vector<Purchase> inventory_list = new Vector<Purchase>();
  /**
   * The purchases that belong to the current zone key, plus any pre-product purchase; element 0 is
   * the one reported and consumed next.
   */
  public static Vector<Purchase> curInventory_list = new Vector<Purchase>();
  public IabHelper mHelper = null;
  /**
   * Public key given to the helper, trimmed first, so that it can check purchase signatures.
   */
  private final String base64EncodedPublicKey =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgYHRQU6sKqo0FNBYGO6OggVNZtnYPhvuhk/faUt3L8dhnj1qwdgH49VDG9gF4wLFmOhONC3x354tHWf3O/vE45CuHQptJXRs6VjvnrReGus1VuqvC2uGMO7a6mRvIXlynSpyPBlUK6kgwGpejBVl8qGkpkPL6Sz2p02llj51g/Kd9UeSauDNsQ0NzCk+gzgjrFEfjkFJ2JXlzxXhhrkOlos/kTntMnJan/6c+GHO9cncYIu5QrjzqNt87Kw3UfK9lRpcw9UTAAHlE4I5fCWS1xj48PiKH0ld3hPDmujdw5DlzxXDXL7lGkHVGBhYBSJMwfMMTF2XV4xVnh9gm/X77QIDAQAB";
  /**
   * Position i matches game product index i + 1: startPay subtracts 1 and paySuccess adds it back,
   * so game index 3 selects element 2, "com.shengqu.ddmh.jp.4.99".
   */
  private final String[] productID_Array = {"com.shengqu.ddmh.jp.0.99",
      "com.shengqu.ddmh.jp.2.99",
      "com.shengqu.ddmh.jp.4.99",
      "com.shengqu.ddmh.jp.9.99",
      "com.shengqu.ddmh.jp.19.99",
      "com.shengqu.ddmh.jp.29.99",
      "com.shengqu.ddmh.jp.49.99",
      "com.shengqu.ddmh.jp.99.99",
      "com.shengqu.ddmh.jp.pack01",
      "com.shengqu.ddmh.jp.pack02",
      "com.shengqu.ddmh.jp.pack03",
      "com.shengqu.ddmh.jp.pack04",
      "com.shengqu.ddmh.jp.pack05",
      "com.shengqu.ddmh.jp.newbie1",
      "com.shengqu.ddmh.jp.newbie2",
      "com.shengqu.ddmh.jp.goldequip1",
      "com.shengqu.ddmh.jp.goldequip2",
      "com.shengqu.ddmh.jp.qweapon1",
      "com.shengqu.ddmh.jp.qweapon2",
      "com.shengqu.ddmh.jp.pre",
      "com.shengqu.ddmh.jp.monthly01",
      "com.shengqu.ddmh.jp.monthly02",
  };

  private final String strPayChannel = "google";

  /**
   * Order that payend consumes; for the pre product it holds the SKU instead, which ConsumeOrder
   * matches through its SKU test.
   */
  private String mCurOrderId = "";
  /**
   * Token ConsumeOrder falls back to when the order ID is empty.
   */
  private String mCurPurchaseToken = "";
  private int nCurProductIndex = -1;
  /**
   * Key built as zoneId + "_" + userId, so zone 3 and user 42 give "3_42"; it is compared with
   * each purchase's developer payload.
   */
  private String strCurZoneId = "";

  /**
   * Request code passed to launchPurchaseFlow; handleActivityResult uses it to route the result
   * back to mPurchaseFinishedListener.
   */
  private final int RC_REQUEST = 10001; //billing的启动标志
  /**
   * Starts as true, so calls made before setup finishes are not rejected; only a failed setup sets
   * it to false.
   */
  private boolean isInitSuccess = true;

  private GoogleIInAppBillingUtils() {
  }

  public static GoogleIInAppBillingUtils getInstance() {
    if (googleIInAppBillingUtils == null) {
      googleIInAppBillingUtils = new GoogleIInAppBillingUtils();
    }
    return googleIInAppBillingUtils;
  }

  /**
   * The first call creates and sets up the helper. Later calls skip setup and, if setup succeeded,
   * filter inventory_list again for the new zone key and report the first match.
   */
  public void init(AppActivity activity, int zoneId, int userId) {
    if (mActivity != null) {
      strCurZoneId = zoneId + "_" + userId;

      if (mHelper != null && isInitSuccess) {
        Log.d(TAG, "queryInventory. lis    t." + inventory_list);
        if (inventory_list.size() > 0) {
          curInventory_list.clear();
          for (int i = 0; i < inventory_list.size(); i++) {
            String zoneId_tmp = inventory_list.elementAt(i).getDeveloperPayload();
            String productId = inventory_list.elementAt(i).getSku();

            // A purchase is kept when its payload is the current key; the pre product is kept
            // whatever its payload.
            if (zoneId_tmp.equals(strCurZoneId) || productId.equals("com.shengqu.ddmh.jp.pre")) {
              Log.e(TAG, "zoneId " + zoneId_tmp + "strCurZoneId" + strCurZoneId);
              curInventory_list.addElement(inventory_list.elementAt(i));
            }
          }
          if (curInventory_list.size() > 0) {
            mCurOrderId = curInventory_list.elementAt(0).getOrderId();
            mCurPurchaseToken = curInventory_list.elementAt(0).getToken();
            if (inventory_list.elementAt(0).getSku().equals("com.shengqu.ddmh.jp.pre")) {
              mCurOrderId = "com.shengqu.ddmh.jp.pre";
            }
            // Reports the first matching purchase; it is consumed only when the game calls payend.
            paySuccess(curInventory_list.elementAt(0));
          }
        }
      }

      return;
    }

    mActivity = activity;
    strCurZoneId = zoneId + "_" + userId;

    mHelper = new IabHelper(activity, base64EncodedPublicKey.trim());

    if (mHelper == null) {
      Log.d(TAG, "Setup fail.");
      isInitSuccess = false;
      return;
    }
    mHelper.enableDebugLogging(true);
    // Setup runs asynchronously, and inventory is queried only after it succeeds; on failure
    // isInitSuccess turns false and later payments fail with "service error".
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");
        if (!result.isSuccess()) {
          Log.d(TAG, "Setup fail.");
          isInitSuccess = false;
          return;
        } else {
          Log.d(TAG, "Setup success.");
        }

        queryInventory();
      }
    });
  }

  /**
   * Starts an asynchronous query; if another helper operation is running, the exception is printed
   * and this query is dropped.
   */
  public void queryInventory() {
    Log.e(TAG, "Query inventory start");
    try {
      mHelper.queryInventoryAsync(mGotInventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e1) {
      e1.printStackTrace();
    }
  }

  private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        // Looks up each known product ID in the returned inventory, so owned purchases of other
        // SKUs are ignored, then applies the same zone filter as init.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.e(TAG, "Query inventory finished.");
          // On failure both lists stay as they were and nothing is reported.
          if (result.isFailure()) {
            Log.e(TAG, "Failed to query inventory: " + result);
            return;
          }
          for (int i = 0; i < productID_Array.length; i++) {
            Purchase iap = inventory.getPurchase(productID_Array[i].trim());
            if (iap != null) {
              inventory_list.addElement(iap);
            }
          }

          Log.d(TAG, "queryInventory. list." + inventory_list);
          if (inventory_list.size() > 0) {
            curInventory_list.clear();
            for (int i = 0; i < inventory_list.size(); i++) {
              String zoneId = inventory_list.elementAt(i).getDeveloperPayload();
              String productId = inventory_list.elementAt(i).getSku();
              Log.e(TAG, "zoneId " + zoneId + "strCurZoneId" + strCurZoneId);
              if (zoneId.equals(strCurZoneId) || productId.equals("com.shengqu.ddmh.jp.pre")) {
                curInventory_list.addElement(inventory_list.elementAt(i));
              }
            }
            if (curInventory_list.size() > 0) {
              mCurOrderId = curInventory_list.elementAt(0).getOrderId();
              mCurPurchaseToken = curInventory_list.elementAt(0).getToken();
              if (inventory_list.elementAt(0).getSku().equals("com.shengqu.ddmh.jp.pre")) {
                mCurOrderId = "com.shengqu.ddmh.jp.pre";
              }
              paySuccess(curInventory_list.elementAt(0));
            }
          }

        }
      };

  private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        // On success, removes the consumed purchase from both lists, clears the current order
        // state, and on the GL thread queues consumption of the next zone purchase.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

          if (result.isSuccess()) {
            Log.d(TAG, "Consumption successful. Provisioning.");
          } else {
            Log.d(TAG, "Error while consuming: " + result);
            // A failed consume is reported as ret 1 with an empty reason, and both lists keep the
            // purchase.
            payFailed("");
            return;
          }
          Log.d(TAG, "Consumption successful. list." + inventory_list);
          int i = 0;
          // Removes only the first entry that matches by order ID, or the first entry with the
          // pre-product SKU.
          for (int j = 0; j < inventory_list.size(); j++) {
            if (purchase.getOrderId().equals(inventory_list.elementAt(j).getOrderId()) || inventory_list.elementAt(j).getSku().equals("com.shengqu.ddmh.jp.pre")) {
              inventory_list.remove(j);
              mCurOrderId = "";
              mCurPurchaseToken = "";
              if (nCurProductIndex >= 0) {
                nCurProductIndex = -1;
              }
              Log.d(TAG, "Consumption successful. Removeing." + "mCurOrderId:" + mCurOrderId);
              break;
            }
          }

          for (; i < curInventory_list.size(); i++) {
            if (purchase.getOrderId().equals(curInventory_list.elementAt(i).getOrderId()) || curInventory_list.elementAt(i).getSku().equals("com.shengqu.ddmh.jp.pre")) {
              curInventory_list.remove(i);
            }
          }

          // consume the next pending order of the current zone, if any
          mActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
              // The head of curInventory_list is consumed straight away without another report to
              // native code, so pending purchases drain one consume at a time.
              if (curInventory_list.size() > 0) {
                String zoneId = curInventory_list.elementAt(0).getDeveloperPayload();
                String productId = curInventory_list.elementAt(0).getSku();
                Log.e(TAG, "zoneId " + zoneId + "strCurZoneId" + strCurZoneId);
                if (zoneId.equals(strCurZoneId) || productId.equals("com.shengqu.ddmh.jp.pre")) {
                  mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                  mCurPurchaseToken = curInventory_list.elementAt(0).getToken();
                  if (productId.equals("com.shengqu.ddmh.jp.pre")) {
                    mCurOrderId = "com.shengqu.ddmh.jp.pre";
                  }
                  ConsumeOrder(mCurOrderId);
                }
              }
            }
          });
        }
      };

  /**
   * Does nothing when setup failed. Otherwise it finds the first curInventory_list entry that
   * matches by order ID (or by pre-product SKU) or, when the order ID is empty, by token, and
   * calls consumeAsync on it on the UI thread.
   */
  private void ConsumeOrder(final String strOrderId) {
    if (!isInitSuccess) {
      return;
    }
    if (strOrderId != "") {
      for (int i = 0; i < curInventory_list.size(); i++) {
        if (strOrderId.equals(curInventory_list.elementAt(i).getOrderId()) || curInventory_list.elementAt(i).getSku().equals("com.shengqu.ddmh.jp.pre")) {
          // The index is copied into a final local because the Runnable reads the list later, on
          // the UI thread.
          final int index = i;
          mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
              Log.d(TAG, "send to google cosume request");
              try {
                mHelper.consumeAsync(curInventory_list.elementAt(index), mConsumeFinishedListener);
              } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
              }
            }
          });
          break;
        }
      }
    } else if (mCurPurchaseToken != "") {
      for (int i = 0; i < curInventory_list.size(); i++) {
        if (mCurPurchaseToken.equals(
            curInventory_list.elementAt(i).getToken())) {
          final int index = i;
          mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
              Log.d(TAG, "send to google cosume request");
              try {
                mHelper.consumeAsync(curInventory_list.elementAt(index), mConsumeFinishedListener);
              } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
              }
            }
          });
          break;
        }
      }
    }
  }

  /**
   * Builds the success JSON and stores this purchase as the current order. For example, SKU
   * "com.shengqu.ddmh.jp.2.99" sits at position 1, so productId becomes "2"; an unknown SKU leaves
   * productId "" and the index at -1.
   */
  private void paySuccess(Purchase purchase) {
    JSONObject buyData = new JSONObject();
    String productId = "";
    int productIndex = -1;
    for (int i = 0; i < productID_Array.length; i++) {
      if (purchase.getSku().equals(productID_Array[i])) {
        productIndex = i;
        productId = "" + (productIndex + 1);
        break;
      }
    }
    Log.d(TAG, "paySuccess." + productId);
    try {
      buyData.put("ret", 0);
      buyData.put("originalJson", purchase.getOriginalJson());
      buyData.put("signature", purchase.getSignature());
      buyData.put("productId", productId);
      buyData.put("payChannel", 2);
      buyData.put("payCountry", 4);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d(TAG,"paySuccess." + buyData.toString());
    // These assignments make a later payend consume exactly this purchase.
    mCurOrderId = purchase.getOrderId();
    mCurPurchaseToken = purchase.getToken();
    if (purchase.getSku().equals("com.shengqu.ddmh.jp.pre")) {
      mCurOrderId = "com.shengqu.ddmh.jp.pre";
    }
    nCurProductIndex = productIndex;
    GameSdkJniCallback.nativePurchasedResult(buyData.toString());
  }

  /**
   * Sends ret 1 with the given reason to native code; no state changes.
   */
  private void payFailed(String reason) {
    JSONObject buyData = new JSONObject();
    try {
      buyData.put("ret", 1);
      buyData.put("reason", reason);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    GameSdkJniCallback.nativePurchasedResult(buyData.toString());
  }

  /**
   * Called by the game after it has handled a reported purchase; the work hops to the GL thread,
   * and ConsumeOrder then posts the consume call to the UI thread.
   */
  public void payend() {
    mActivity.runOnGLThread(new Runnable() {
      @Override public void run() {
        Log.i(TAG, "payend" + mCurOrderId);
        ConsumeOrder(mCurOrderId);
      }
    });
  }

  private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is added to both lists before it is reported, so that ConsumeOrder
        // can find it when payend follows.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

          if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);

            payFailed("Error purchasing");
            return;
          }
          Log.d(TAG, "Purchase successful.");
          inventory_list.addElement(purchase);
          curInventory_list.addElement(purchase);
          Log.d(TAG, "purchase successful. list." + curInventory_list);
          paySuccess(purchase);
        }
      };

  /**
   * Expects JSON of the form {"index":n,"zoneId":z,"userId":u}, with index counted from 1.
   */
  public void startPay(String jObject) {
    if (!isInitSuccess) {
      payFailed("service error");
      return;
    }
    String payProductID;
    int nProductIndex = -1;
    int zoneID = -1;
    int userID = -1;
    try {
      JSONObject jsList = new JSONObject(jObject);
      // optInt gives 0 when the key is missing, and malformed JSON leaves -1; both cases reach -1
      // and are rejected below.
      nProductIndex = jsList.optInt("index");
      nProductIndex--;//计费点里面和productID_Array里面是差一个位置的
      zoneID = jsList.optInt("zoneId");
      userID = jsList.optInt("userId");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (nProductIndex == -1) {
      Log.i(TAG, "商品id错误");
      payFailed("productId unavailable");
      return;
    }

    // 赋值
    payProductID = productID_Array[nProductIndex];
    Log.i(TAG, payProductID);
    // 先看是否已经有订单数据了
    String strTmpZoneId = "" + zoneID + "_" + userID;
    // Only for the same zone key: an unconsumed purchase of the same SKU blocks a new purchase
    // with "already have order".
    if (strTmpZoneId.equals(strCurZoneId)) {
      for (int i = 0; i < curInventory_list.size(); i++) {
        if (payProductID.equals(curInventory_list.elementAt(i).getSku())) {
          Log.i(TAG, "订单已拥有++");
          payFailed("already have order");
          return;
        }
      }
    }
    // The key is stored before the purchase starts and passed as the developer payload, so a later
    // query can match the purchase back to this zone.
    strCurZoneId = strTmpZoneId;
    final String extraInfo = strCurZoneId;

    mActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        Log.i("", "向google发送消费请求。。");
        if (mHelper != null) {
          try {
            mHelper.launchPurchaseFlow(mActivity, payProductID, RC_REQUEST,
                mPurchaseFinishedListener, extraInfo);
          } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            payFailed("error");
          }
        } else {
          payFailed("error");
        }
      }
    });
  }

  /**
   * Must be forwarded from the activity's onActivityResult; without it the helper never completes
   * the purchase flow and mPurchaseFinishedListener never fires.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mHelper != null) {
      mHelper.handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Releases the helper once pending work finishes; after this, startPay reports "error" because
   * mHelper is null.
   */
  public void onDestory() {
    if (mHelper != null) {
      mHelper.disposeWhenFinished();
      mHelper = null;
    }
  }
}
