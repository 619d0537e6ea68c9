/*
 * Handles UMLink callbacks in the same event shape as EventLinkListener. It also stores each
 * successful link or install payload on the module as pendingLink, so the result can still be read
 * after the event has fired.
 */
package expo.modules.umeng

import android.net.Uri
import com.umeng.umlink.UMLinkListener
import java.util.HashMap

class PendingLinkListener(private val module: UmengFullModule) : UMLinkListener {
    override fun onLink(path: String?, query: HashMap<String, String>?) {
        val payload = mapOf(
            "success" to true,
            "url" to (path ?: ""),
            "params" to (query ?: emptyMap<String, String>())
        )
        module.pendingLink = payload
        module.sendEvent("onLinkReceived", payload)
    }

    override fun onInstall(params: HashMap<String, String>?, uri: Uri?) {
        // For install results, the URI string becomes the url and the install params become
        // params.
        val payload = mapOf(
            "success" to true,
            "url" to (uri?.toString() ?: ""),
            "params" to (params ?: emptyMap<String, String>())
        )
        // This overwrites any earlier pending link, so only the latest success survives.
        module.pendingLink = payload
        module.sendEvent("onLinkReceived", payload)
    }

    /**
     * Errors are sent but not stored, so a previously saved pending link stays in place.
     */
    override fun onError(message: String?) {
        module.sendEvent(
            "onLinkReceived",
            mapOf(
                "success" to false,
                "url" to "",
                "params" to emptyMap<String, String>(),
                "error" to (message ?: "")
            )
        )
    }
}
