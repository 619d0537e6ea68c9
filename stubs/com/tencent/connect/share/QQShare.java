// Stand-in for QQ share's parameter keys and share types.
package com.tencent.connect.share;

public final class QQShare {
  public static final String SHARE_TO_QQ_KEY_TYPE = "shareType";
  public static final String SHARE_TO_QQ_TITLE = "title";
  public static final String SHARE_TO_QQ_SUMMARY = "summary";
  public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
  public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";
  public static final String SHARE_TO_QQ_AUDIO_URL = "audioUrl";
  public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
  public static final int SHARE_TO_QQ_TYPE_AUDIO = 2;
  public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;

  private QQShare() {}
}
