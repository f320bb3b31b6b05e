// Stand-in for the app-store billing helper's product details; the stand-in never has any.
package com.garsavik.speechkeys.billing;

public class SkuDetails {
  String price;

  public String getPrice() {
    return price;
  }
}
