package expo.modules.umeng

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class UmengFullModule : Module() {
    private val mainHandler = Handler(Looper.getMainLooper())


    // verifyToken 的 Promise，取出后即清空，避免重复 resolve/reject
    private var verifyTokenPromise: Promise? = null

    private var verifyLoginButtonText: String = "本机号码一键登录"
    private var verifyLoginButtonColor: Int = Color.parseColor("#007AFF")
    private var verifyLoginButtonDisabledColor: Int = Color.parseColor("#D1D5DB")
    private var verifyLoginButtonTextColor: Int = Color.WHITE

    private fun promiseShareListener(promise: Promise, platform: String, stage: String): UMShareListener {
        // The flag lets the promise settle only once, even if the share SDK reports more than one
        // outcome or reports from different threads. Later callbacks are dropped.
        val resolved = AtomicBoolean(false)
        fun safeResolve(map: Map<String, Any?>) {
            if (resolved.compareAndSet(false, true)) promise.resolve(map)
        }
        return object : UMShareListener {
            override fun onStart(platform: SHARE_MEDIA) {
            }

            override fun onResult(platform: SHARE_MEDIA) {
                safeResolve(
                    mapOf(
                        "success" to true,
                        "platform" to platformName(platform),
                        "stage" to stage
                    )
                )
            }

            override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
                safeResolve(
                    mapOf(
                        "success" to false,
                        "error" to (t?.message ?: "Share failed"),
                        "platform" to platformName(platform),
                        "stage" to stage
                    )
                )
            }

            override fun onCancel(platform: SHARE_MEDIA) {
                safeResolve(
                    mapOf(
                        "success" to false,
                        "error" to "User cancelled",
                        "platform" to platformName(platform),
                        "stage" to stage
                    )
                )
            }
        }
    }

    private fun tryShare(
        promise: Promise,
        platform: String = "",
        stage: String = "share",
        block: () -> Unit
    ) {
        try {
            block()
        } catch (e: Throwable) {
            // Failures resolve with success=false rather than rejecting, so callers always receive
            // a result map.
            promise.resolve(
                mapOf(
                    "success" to false,
                    "error" to (e.message ?: "Share failed"),
                    "platform" to platform,
                    "stage" to stage
                )
            )
        }
    }

    private fun platformName(platform: SHARE_MEDIA?): String {
        return when (platform) {
            SHARE_MEDIA.WEIXIN -> "weixin"
            SHARE_MEDIA.WEIXIN_CIRCLE -> "weixin_circle"
            SHARE_MEDIA.QQ -> "qq"
            SHARE_MEDIA.QZONE -> "qzone"
            SHARE_MEDIA.SINA -> "sina"
            else -> platform?.name ?: ""
        }
    }

    private fun createShareThumbnail(activity: Activity, imageFile: File): UMImage? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(imageFile.absolutePath, bounds)

            var sampleSize = 1
            val maxSize = 160
            // Halve until both sides fit within 160. For example, 1000x600 goes 1, 2, 4, 8, giving
            // about 125x75. If the bounds could not be read, outWidth is negative, the loop never
            // runs, and the later decode returns null.
            while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize.coerceAtLeast(1)
            }
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions) ?: return null
            UMImage(activity, bitmap)
        } catch (_: Throwable) {
            null
        }
    }

    private fun decodeShareBitmap(imageFile: File): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
            // Unreadable or non-image files are rejected here, before a full decode is attempted.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            var sampleSize = 1
            val maxSize = 2048
            // For example, 5000x3000 with a limit of 2048 stops at sample size 4, giving about
            // 1250x750.
            while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize.coerceAtLeast(1)
            }
            BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions)
        } catch (_: Throwable) {
            null
        }
    }

    private fun toShareMedia(platform: String): SHARE_MEDIA {
        return when (platform) {
            "weixin" -> SHARE_MEDIA.WEIXIN
            "qq" -> SHARE_MEDIA.QQ
            "sina" -> SHARE_MEDIA.SINA
            "qzone" -> SHARE_MEDIA.QZONE
            "weixin_circle" -> SHARE_MEDIA.WEIXIN_CIRCLE
            else -> SHARE_MEDIA.WEIXIN
        }
    }

    private fun toInstallProbeShareMedia(platform: String): SHARE_MEDIA {
        // Install checks for weixin_circle use WEIXIN, so both names report the same installed
        // state.
        if (platform == "weixin_circle") return SHARE_MEDIA.WEIXIN
        return toShareMedia(platform)
    }

    private fun verifyErrorMessage(parsed: UMTokenRet?, raw: String): String {
        val code = parsed?.code ?: ""
        val msg = parsed?.msg ?: ""
        return when {
            // This gives "msg (code=X)" when both are present, a generic message with only the
            // code, and otherwise the raw response text.
            code.isNotEmpty() && msg.isNotEmpty() -> "$msg (code=$code)"
            code.isNotEmpty() -> "UMeng verify failed (code=$code)"
            else -> raw
        }
    }

    private fun verifyTimeoutMs(config: Map<String, Any>, fallback: Int): Int {
        val timeout = (config["timeoutMs"] as? Number)?.toInt() ?: fallback
        // The timeout is clamped to 1 to 30 seconds. For example, 500 becomes 1000 and 60000
        // becomes 30000; a missing or non-numeric value uses the fallback, which is also clamped.
        return timeout.coerceIn(1000, 30000)
    }

    private fun buildVerifyNavConfig(
        config: Map<String, Any>,
        helper: UMVerifyHelper
    ): UMAuthRegisterViewConfig {
        fun str(key: String, fallback: String): String = config[key] as? String ?: fallback
        fun color(key: String, fallback: Int): Int {
            // Missing, non-string or unparseable colours use the fallback.
            val value = config[key] as? String ?: return fallback
            return try {
                Color.parseColor(value)
            } catch (_: Exception) {
                fallback
            }
        }

        fun density(): Float = context.resources.displayMetrics.density

        fun dp(value: Int): Int = (value * density()).toInt()

        val navColor = color("navColor", Color.WHITE)
        val navTitleColor = color("navTitleColor", Color.parseColor("#222222"))

        val navHeight = dp(48)
        val navTitleBar = FrameLayout(context).apply {
            setBackgroundColor(navColor)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                navHeight
            )
            elevation = 0f
            translationZ = 0f
        }

        val navTitle = TextView(context).apply {
            text = str("navTitle", "一键登录")
            setTextColor(navTitleColor)
            textSize = 17f
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        // Title and back button both take the full bar height, so they are vertically centred
        // together.
        navTitleBar.addView(
            navTitle,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                navHeight
            )
        )

        val backButton = ImageButton(context).apply {
            setImageDrawable(createBackArrowDrawable(navTitleColor))
            background = null
            scaleType = ImageView.ScaleType.CENTER
            contentDescription = "返回"
            setOnClickListener {
                // Leaving through the back arrow rejects any pending verify promise as a
                // dismissal.
                dismissVerifyPage(helper, "UMENG_VERIFY_DISMISSED", "User dismissed (code=700000)")
            }
        }
        navTitleBar.addView(
            backButton,
            FrameLayout.LayoutParams(dp(48), navHeight).apply {
                leftMargin = dp(2)
                gravity = Gravity.START
            }
        )

        return UMAuthRegisterViewConfig.Builder()
            .setRootViewId(0)
            .setView(navTitleBar)
            .build()
    }

    private fun createBackArrowDrawable(tint: Int): BitmapDrawable {
        val density = context.resources.displayMetrics.density
        // This keeps the bitmap at least 24 px on screens with density below 1.
        val size = (24 * density).toInt().coerceAtLeast(24)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val path = Path().apply {
            // The chevron is drawn on a 24-unit grid scaled by density, pointing left.
            moveTo(16f * density, 4f * density)
            lineTo(8f * density, 12f * density)
            lineTo(16f * density, 20f * density)
        }
        canvas.drawPath(path, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun createVerifyCheckboxDrawable(tint: Int, checked: Boolean): Drawable {
        return object : Drawable() {
            override fun draw(canvas: Canvas) {
                val bounds = bounds
                val size = minOf(bounds.width(), bounds.height())
                // Empty or zero-sized bounds draw nothing.
                if (size <= 0) return

                // The box is a square centred in the bounds, sized to the shorter side.
                val left = bounds.exactCenterX() - size / 2f
                val top = bounds.exactCenterY() - size / 2f
                val right = left + size
                val bottom = top + size
                // Stroke is 6% of the box, at least 1 px. For example, size 48 gives 2.88 px.
                val strokeWidth = maxOf(1f, size * 0.06f)

                if (checked) {
                    val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = tint
                        style = Paint.Style.FILL
                    }
                    canvas.drawRoundRect(
                        left,
                        top,
                        right,
                        bottom,
                        size * 0.24f,
                        size * 0.24f,
                        boxPaint
                    )

                    val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        style = Paint.Style.STROKE
                        this.strokeWidth = strokeWidth * 1.35f
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                    }
                    val path = Path().apply {
                        moveTo(left + size * 0.27f, top + size * 0.52f)
                        lineTo(left + size * 0.44f, top + size * 0.69f)
                        lineTo(left + size * 0.75f, top + size * 0.32f)
                    }
                    canvas.drawPath(path, checkPaint)
                } else {
                    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = tint
                        style = Paint.Style.STROKE
                        this.strokeWidth = strokeWidth
                    }
                    // Inset by the stroke width so the outline stays inside the square.
                    val inset = strokeWidth
                    canvas.drawRoundRect(
                        left + inset,
                        top + inset,
                        right - inset,
                        bottom - inset,
                        size * 0.24f,
                        size * 0.24f,
                        strokePaint
                    )
                }
            }

            /**
             * Alpha and colour filters are ignored; the drawable always paints with the given
             * tint.
             */
            override fun setAlpha(alpha: Int) {
            }

            override fun setColorFilter(colorFilter: ColorFilter?) {
            }

            @Deprecated("Deprecated in Java")
            override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

            /**
             * Intrinsic size is 24 dp, matching the back arrow.
             */
            override fun getIntrinsicWidth(): Int = (24 * context.resources.displayMetrics.density).toInt()

            override fun getIntrinsicHeight(): Int = (24 * context.resources.displayMetrics.density).toInt()
        }
    }

    private fun dismissVerifyPage(
        helper: UMVerifyHelper,
        code: String,
        message: String,
        promiseDelayMs: Long = 0L
    ) {
        // 授权页须在主线程关闭
        mainHandler.post {
            try {
                helper.quitLoginPage()
            } catch (_: Throwable) {
            }
        }
        // quitLoginPage is only queued on the main thread. With no delay, the promise can be
        // rejected before the page has closed.
        rejectVerifyPromise(code, message, promiseDelayMs)
    }

    private fun rejectVerifyPromise(code: String, message: String, delayMs: Long = 0L) {
        // Take the promise and clear the field before rejecting. A second dismiss or error then
        // finds null and cannot settle the same promise twice, while a delayed reject still uses
        // the captured promise.
        val promise = verifyTokenPromise
        verifyTokenPromise = null
        val reject = Runnable {
            if (promise != null) {
                try {
                    promise.reject(code, message, null)
                } catch (_: Throwable) {
                }
            }
        }
        // With a positive delay the reject runs later on the main thread. Otherwise it runs at
        // once on the caller's thread.
        if (delayMs > 0) {
            mainHandler.postDelayed(reject, delayMs)
        } else {
            reject.run()
        }
    }

    private fun applyVerifyLoginButtonState(ctx: android.content.Context, checked: Boolean) {
        // A context that is an Activity wins; otherwise currentActivity is used. With neither,
        // nothing is styled.
        val activity = ctx as? Activity ?: currentActivity ?: return
        val root = activity.window.decorView
        // The button is found only by matching its visible text exactly, so verifyLoginButtonText
        // must equal the text shown on the page. If nothing matches, the styling is silently
        // skipped.
        val loginButton = findTextViewByText(root, verifyLoginButtonText) ?: return
        val backgroundColor = if (checked) verifyLoginButtonColor else verifyLoginButtonDisabledColor
        loginButton.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 13f * activity.resources.displayMetrics.density
            setColor(backgroundColor)
        }
        loginButton.setTextColor(verifyLoginButtonTextColor)
    }

    private fun findTextViewByText(view: View, text: String): TextView? {
        // Depth-first search; the first matching TextView in child order is returned.
        if (view is TextView && view.text?.toString() == text) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findTextViewByText(view.getChildAt(i), text)?.let { return it }
            }
        }
        return null
    }

}
