/*
 * Drives the billing bridge the way the game's native side would, through a real activity built
 * from the app's launch intent. Play's purchase screen is answered by hand through Robolectric, so
 * a paid answer flows back through AppActivity.onActivityResult into the bridge and into
 * IabHelper's record. The JSON the bridge reports is read back from the log. Play's record and the
 * bridge singleton are both static and outlive a test, so setUp resets both. Purchases from an
 * "earlier run" are made by buying and then restarting only the bridge.
 */
package com.almetia.qmzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.googlesdk.iab.util.IabHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Each test launches the game's activity and plays its native side against the bridge. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIInAppBillingUtilsTest {
  private Intent launch;
  private ActivityController<AppActivity> controller;
  private AppActivity activity;
  /**
   * Counts paid answers within one test, so each paid purchase gets its own order id, token and
   * signature: the first gets "GPA.1", "token1" and "signature1".
   */
  private int orders;

  @Before
  public void setUp() throws Exception {
    // Play's record is static and lasts as long as the test process, so without this a purchase
    // from an earlier test would show as owned.
    ownedByPlay().clear();
    restartBridge();
    Context app = RuntimeEnvironment.getApplication();
    launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Built from the launch intent's component, so the test also checks that the app launches
    // AppActivity; asSubclass throws if that class is not one.
    controller = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(AppActivity.class), launch);
    activity = controller.setup().get();
  }

  private static Map<?, ?> ownedByPlay() throws Exception {
    Field owned = IabHelper.class.getDeclaredField("sOwned");
    owned.setAccessible(true);
    return (Map<?, ?>) owned.get(null);
  }

  /** Clears what the app keeps in memory, as if it restarted; Play's record stays. */
  private static void restartBridge() throws Exception {
    Field instance = GoogleIInAppBillingUtils.class.getDeclaredField("googleIInAppBillingUtils");
    instance.setAccessible(true);
    instance.set(null, null);
    GoogleIInAppBillingUtils.inventory_list.clear();
    GoogleIInAppBillingUtils.curInventory_list.clear();
    // Clearing the log means results() holds only what the bridge reports after this restart.
    ShadowLog.clear();
  }

  private static GoogleIInAppBillingUtils bridge() {
    return GoogleIInAppBillingUtils.getInstance();
  }

  private static void startPay(int index, int zoneId, int userId) {
    bridge().startPay("{\"index\":" + index + ",\"zoneId\":" + zoneId + ",\"userId\":" + userId + "}");
  }

  /** Answers Play's purchase screen; a paid answer is built from what the started intent carries. */
  private void answer(boolean paid) throws Exception {
    // Takes the intent that the bridge's purchase flow started; its "sku" and "developerPayload"
    // extras are echoed into the purchase JSON, so a paid purchase carries exactly what the bridge
    // asked for.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = new Intent();
    if (paid) {
      orders++;
      data.putExtra("RESPONSE_CODE", 0)
          .putExtra("INAPP_DATA_SIGNATURE", "signature" + orders)
          .putExtra("INAPP_PURCHASE_DATA", new JSONObject()
              .put("orderId", "GPA." + orders)
              .put("productId", started.intent.getStringExtra("sku"))
              .put("purchaseToken", "token" + orders)
              .put("developerPayload", started.intent.getStringExtra("developerPayload"))
              .toString());
    }
    // receiveResult goes through AppActivity.onActivityResult, so the answer reaches
    // IabHelper.handleActivityResult; a canceled answer carries no purchase data and ends as a
    // failed purchase.
    shadowOf(activity).receiveResult(started.intent,
        paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
  }

  private void buy(int index, int zoneId, int userId) throws Exception {
    startPay(index, zoneId, userId);
    answer(true);
  }

  /** What native code got through GameSdkJniCallback.nativePurchasedResult. */
  private static List<JSONObject> results() throws Exception {
    List<JSONObject> results = new ArrayList<JSONObject>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameSdkJniCallback")) {
      results.add(new JSONObject(item.msg));
    }
    return results;
  }

  private static JSONObject lastResult() throws Exception {
    List<JSONObject> results = results();
    return results.get(results.size() - 1);
  }

  private static void assertFailed(String reason) throws Exception {
    assertEquals(1, lastResult().getInt("ret"));
    assertEquals(reason, lastResult().getString("reason"));
  }

  /** An earlier run bought for "5_7", "3_42" and a "pre" for "9_9", and consumed none. */
  private void restartOwningEarlierPurchases() throws Exception {
    // buy reuses the open activity, so the three purchases are orders 1, 2 and 3, and the "3_42"
    // purchase carries "signature2".
    bridge().init(activity, 5, 7);
    buy(1, 5, 7);
    buy(3, 3, 42);
    buy(20, 9, 9);
    // Only the bridge restarts; Play's record keeps all three purchases unconsumed.
    restartBridge();
  }

  @Test
  public void startsFromLaunchIntentAndReportsPaidPurchase() throws Exception {
    assertEquals("com.almetia.qmzg", activity.getPackageName());
    assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

    bridge().init(activity, 3, 42);
    startPay(2, 3, 42);
    answer(true);

    assertEquals(0, lastResult().getInt("ret"));
    assertEquals("2", lastResult().getString("productId"));
  }

  @Test
  public void initReportsOnlyTheFirstOwnedPurchaseOfTheKey() throws Exception {
    restartOwningEarlierPurchases();

    bridge().init(activity, 3, 42);

    // Of the purchases that count for "3_42", only the first in Play's order is reported: its own
    // purchase, which was bought before the "pre" one.
    assertEquals(1, results().size());
    JSONObject result = lastResult();
    assertEquals(0, result.getInt("ret"));
    assertEquals("3", result.getString("productId"));
    assertEquals("3_42", new JSONObject(result.getString("originalJson")).getString("developerPayload"));
    assertEquals("signature2", result.getString("signature"));
    assertEquals(2, result.getInt("payChannel"));
    assertEquals(4, result.getInt("payCountry"));

    restartBridge();
    // Key "7_7" has no purchase of its own, so the "pre" purchase is the one reported and the
    // "5_7" purchase is not.
    bridge().init(activity, 7, 7);
    assertEquals(1, results().size());
    assertEquals("20", lastResult().getString("productId"));
  }

  @Test
  public void initAgainFiltersPurchasesInMemoryForTheNewKey() throws Exception {
    restartOwningEarlierPurchases();
    bridge().init(activity, 3, 42);
    ShadowLog.clear();

    bridge().init(activity, 5, 7);

    // After the second init the list still holds the three owned purchases, not six; among them
    // "5_7"'s own purchase comes first.
    assertEquals(3, GoogleIInAppBillingUtils.inventory_list.size());
    assertEquals(1, results().size());
    assertEquals("1", lastResult().getString("productId"));
  }

  @Test
  public void startPayReportsPaidAndRefusesTheRest() throws Exception {
    bridge().init(activity, 3, 42);

    startPay(2, 3, 42);
    answer(false);
    assertFailed("Error purchasing");

    bridge().startPay("{\"zoneId\":3,\"userId\":42}");
    assertFailed("productId unavailable");

    buy(2, 3, 42);
    assertEquals(0, lastResult().getInt("ret"));
    assertEquals("2", lastResult().getString("productId"));

    // Play still owns the unconsumed "3_42" purchase, so a second buy for the key is refused
    // before any purchase screen opens.
    startPay(2, 3, 42);
    assertFailed("already have order");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void payendConsumesTheReportedAndTheNextPendingPurchase() throws Exception {
    restartOwningEarlierPurchases();
    bridge().init(activity, 3, 42);

    bridge().payend();

    // The "pre" purchase counts as the key's and is consumed next; the "5_7" one stays owned.
    assertEquals(1, ownedByPlay().size());
    assertTrue(ownedByPlay().containsKey("com.shengqu.ddmh.jp.0.99"));
    // With the key's purchases consumed, buying the same product again is accepted.
    buy(3, 3, 42);
    assertEquals("3", lastResult().getString("productId"));

    ownedByPlay().clear();
    // Play's record is now empty, so payend's consume gets ITEM_NOT_OWNED from the stub, and the
    // bridge reports that with ret 1 and an empty reason.
    bridge().payend();
    assertFailed("");
  }

  @Test
  public void startPayFailsAfterTheActivityIsDestroyed() throws Exception {
    bridge().init(activity, 3, 42);

    // Destroying runs AppActivity.onDestroy, which ends the bridge; a later startPay then fails
    // with the reason "error".
    controller.pause().stop().destroy();
    startPay(1, 3, 42);

    assertFailed("error");
  }
}
