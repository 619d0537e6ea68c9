// Stand-in for Umeng one-click login's token listener: each answer is a JSON result with a code.
package com.umeng.umverify.listener;

public interface UMTokenResultListener {
  void onTokenSuccess(String result);

  void onTokenFailed(String result);
}
