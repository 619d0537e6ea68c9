// Stand-in for Umeng one-click login's short click listener: the control's code and JSON details.
package com.umeng.umverify.listener;

public interface UMAuthClickListener {
  void onClick(String code, String jsonString);
}
