// Stand-in for Umeng one-click login's custom view callback, called when the view is tapped.
package com.umeng.umverify.listener;

import android.content.Context;
import android.view.View;

public interface UMCustomInterface {
  void onClick(Context context, View view);
}
