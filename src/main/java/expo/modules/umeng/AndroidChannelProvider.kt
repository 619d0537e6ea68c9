package expo.modules.umeng

import android.content.Context
import android.content.pm.PackageManager

/**
 * The channel the app reports under: the one given, else the manifest's UMENG_CHANNEL meta-data,
 * else the build's.
 */
class AndroidChannelProvider(private val context: Context) {
    fun resolve(channel: String? = null): String =
        channel?.takeIf { it.isNotBlank() }
            ?: context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("UMENG_CHANNEL")?.takeIf { it.isNotBlank() }
            ?: BuildConfig.UMENG_CHANNEL
}
