// Stand-in for the app-store billing helper's inventory: owned products only, no store prices.
package com.garsavik.speechkeys.billing;

import java.util.List;

public class Inventory {
  private final List<String> owned;

  Inventory(List<String> owned) {
    this.owned = owned;
  }

  public boolean hasPurchase(String sku) {
    return owned.contains(sku);
  }

  public SkuDetails getSkuDetails(String sku) {
    // Always null, unlike the real inventory after a detailed query.
    return null;
  }
}
