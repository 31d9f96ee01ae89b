// Stand-in for Google Play billing's inventory: the purchases the user owns, by SKU (Play is not
// rebuilt).
package com.googlesdk.iab.util;

import java.util.Map;

/**
 * Holds owned purchases only, without the library's SKU details.
 */
public class Inventory {
  private final Map<String, Purchase> mPurchases;

  Inventory(Map<String, Purchase> purchases) {
    mPurchases = purchases;
  }

  public Purchase getPurchase(String sku) {
    return mPurchases.get(sku);
  }
}
