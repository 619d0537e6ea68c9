// Stand-in for Umeng U-Link (MobclickLink): a link's path and query come from its URI; install
// params come from the link the app was installed through, which the device's side sets.
package com.umeng.umlink

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object MobclickLink {
  /** The link the app was installed through, if any. */
  var installLink: Uri? = null

  fun getInstallParams(context: Context, listener: UMLinkListener) {
    val link = installLink
    Handler(Looper.getMainLooper()).post {
      if (link == null) listener.onError("No install params for this install") else listener.onInstall(query(link), link)
    }
  }

  fun handleUMLinkURI(context: Context, uri: Uri, listener: UMLinkListener) {
    Handler(Looper.getMainLooper()).post {
      if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) {
        listener.onError("Not a U-Link URI: $uri")
      } else {
        listener.onLink(uri.path.orEmpty(), query(uri))
      }
    }
  }

  private fun query(uri: Uri) = HashMap<String, String>().apply {
    uri.queryParameterNames.forEach { put(it, uri.getQueryParameter(it).orEmpty()) }
  }
}
