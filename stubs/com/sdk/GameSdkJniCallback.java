// Stand-in for the game's native side. The native engine is not rebuilt: the JSON that native code
// would receive is logged under the tag GameSdkJniCallback instead.
package com.sdk;

import android.util.Log;

public class GameSdkJniCallback {
  public static void nativePurchasedResult(String json) {
    Log.i("GameSdkJniCallback", json);
  }
}
