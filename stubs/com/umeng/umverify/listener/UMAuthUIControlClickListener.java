// Stand-in for Umeng one-click login's click listener: the control's code, and its JSON details.
package com.umeng.umverify.listener;

import android.content.Context;

public interface UMAuthUIControlClickListener {
  void onClick(String code, Context context, String jsonString);
}
