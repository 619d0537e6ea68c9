// Stand-in for the QQ SDK (Tencent). A share needs QQ installed and what its type needs: a
// target URL and title, an audio URL, or a local image (a file, or an asset of the app); QQ is
// then sent the share and the listener hears of it on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.tencent.connect.share.QQShare;
import java.io.File;
import java.io.InputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
  public static final String SDK_VERSION = "stand-in 1.0";
  private final String appId;
  private final Context context;

  private Tencent(String appId, Context context) {
    this.appId = appId;
    this.context = context;
  }

  public static Tencent createInstance(String appId, Context context) {
    return new Tencent(appId, context.getApplicationContext());
  }

  public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
    int type = params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
    String problem = null;
    if (!installed(activity)) {
      problem = "QQ is not installed";
    } else if (type == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
      if (!imageExists(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL))) problem = "The local image does not exist";
    } else if (type == QQShare.SHARE_TO_QQ_TYPE_AUDIO) {
      if (!isWebUrl(params.getString(QQShare.SHARE_TO_QQ_AUDIO_URL))) problem = "An audio share needs an http(s) audio URL";
    } else if (!isWebUrl(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL)) || isBlank(params.getString(QQShare.SHARE_TO_QQ_TITLE))) {
      problem = "A share needs an http(s) target URL and a title";
    }
    final String error = problem;
    if (error == null) {
      activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").putExtras(params).putExtra("appId", appId));
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      if (error != null) {
        listener.onError(new UiError(-6, error));
        return;
      }
      try {
        // Success is reported as soon as QQ is started, before the user shares, and onCancel is
        // never called; the real SDK reports the outcome when QQ returns, through
        // Tencent.onActivityResultData.
        listener.onComplete(new JSONObject().put("ret", 0).put("shareType", type));
      } catch (JSONException impossible) {
        throw new IllegalStateException(impossible);
      }
    });
  }

  private boolean installed(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
      return true;
    } catch (Exception notInstalled) {
      return false;
    }
  }

  private boolean imageExists(String path) {
    if (isBlank(path)) return false;
    if (new File(path).isAbsolute()) return new File(path).isFile();
    try (InputStream asset = context.getAssets().open(path)) {
      return true;
    } catch (Exception missing) {
      return false;
    }
  }

  private static boolean isWebUrl(String url) {
    return url != null && url.matches("https?://.+");
  }

  private static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }
}
