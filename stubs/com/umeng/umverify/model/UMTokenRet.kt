// Stand-in for Umeng one-click login's result model, parsed from the listeners' JSON.
package com.umeng.umverify.model

import org.json.JSONObject

class UMTokenRet(val code: String?, val msg: String?, val token: String?, val vendorName: String?) {
  companion object {
    @JvmStatic
    fun fromJson(json: String): UMTokenRet =
      JSONObject(json).let {
        UMTokenRet(it.optString("code", null), it.optString("msg", null), it.optString("token", null), it.optString("vendorName", null))
      }
  }
}
