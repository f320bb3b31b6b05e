// Stand-in for the app-store billing helper's result: 0 is success, -1005 the user cancelled.
package com.garsavik.speechkeys.billing;

public class IabResult {
  private final int response;

  IabResult(int response) {
    this.response = response;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
