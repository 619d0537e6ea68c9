/*
 * Forwards UMLink callbacks to JavaScript as onLinkReceived events. Null paths, queries and
 * messages become empty values, so every payload has the same keys.
 */
package expo.modules.umeng

import android.net.Uri
import com.umeng.umlink.UMLinkListener
import java.util.HashMap

class EventLinkListener(private val module: UmengFullModule) : UMLinkListener {
    override fun onLink(path: String?, query: HashMap<String, String>?) {
        module.sendEvent(
            "onLinkReceived",
            mapOf(
                "success" to true,
                "url" to (path ?: ""),
                "params" to (query ?: emptyMap<String, String>())
            )
        )
    }

    /**
     * Install callbacks are dropped here, unlike PendingLinkListener, which records and sends
     * them.
     */
    override fun onInstall(params: HashMap<String, String>?, uri: Uri?) {
    }

    /**
     * Errors reuse the same event name with success false and an extra error key, so listeners
     * tell outcomes apart by that flag.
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
