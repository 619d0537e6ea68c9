// Stand-in for Umeng share's platforms: each with the app that shares to it and the key it is
// configured under in PlatformConfig.
package com.umeng.socialize.bean

enum class SHARE_MEDIA(val packageName: String, val configKey: String) {
  WEIXIN("com.tencent.mm", "weixin"),
  WEIXIN_CIRCLE("com.tencent.mm", "weixin"),
  QQ("com.tencent.mobileqq", "qq"),
  QZONE("com.tencent.mobileqq", "qq"),
  SINA("com.sina.weibo", "sina"),
}
