// Stand-in for Umeng one-click login's page-acceleration listener.
package com.umeng.umverify.listener;

public interface UMPreLoginResultListener {
  void onTokenSuccess(String vendor);

  void onTokenFailed(String vendor, String result);
}
