/*
 * Hosts one mini app's retained React Surface. The Surface is acquired from MiniAppRuntimeManager,
 * its mount view is attached through a MiniAppSurfacePortal, and the Surface is started once the
 * host is attached and has positive size. setPresentationPhase drives the lifecycle: visible runs
 * render, exiting reduces viewport tracking to geometry, and hidden releases ownership and
 * overlays. Runtime callbacks are checked against attachedAppId and, where passed, the Surface
 * instance, so a stale Surface cannot update this view. Errors swap the overlays for a red message
 * and dispatch an error event, and closedAppId blocks rendering the same app again until appId
 * changes.
 */
package com.torbetra.container

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.runtime.ReactSurfaceImpl
import com.facebook.react.uimanager.UIManagerHelper

/**
 * Hosts a retained mini-app React Surface, presenting its mount view through a
 * [MiniAppSurfacePortal] while the presentation phase is visible.
 */
class MiniAppSurfaceHostView(context: Context) : FrameLayout(context) {
  /**
   * Setting a different appId clears closedAppId, so a closed app stays blocked only while the
   * same id is kept; reassigning the same id leaves it blocked.
   */
  var appId: String? = null
    set(value) {
      if (closedAppId != null && closedAppId != value) {
        closedAppId = null
      }
      field = value
    }
  var runtimeBundleName: String? = null
  var runtimeProtocolVersion: Int? = null
  var runtimeAbi: String? = null
  var runtimeBuildId: String? = null
  var requiredCapabilities: List<String> = emptyList()
  var initialRoute: String? = null
  var initialParams: Bundle? = null
  /**
   * Starts HIDDEN, so render does nothing until the phase is set to "visible".
   */
  private var presentationPhase = PresentationPhase.HIDDEN

  private var surface: ReactSurfaceImpl? = null
  private var surfaceMount: MiniAppSurfaceMountView? = null
  private var surfacePortal: MiniAppSurfacePortal? = null
  private var attachedAppId: String? = null
  /**
   * One-shot latch holding the Surface that startSurface was already called for, so repeated
   * layout and size callbacks do not start it twice; cleared on start failure or when the
   * attachment is cleared.
   */
  private var startRequestedSurface: ReactSurfaceImpl? = null
  /**
   * Set only at the end of a successful render; host requests and host method requests are dropped
   * while false, and releasePresentation skips releasing the owner.
   */
  private var ownsPresentation = false
  private var loadingView: View? = null
  /**
   * AppId that hit a runtime error or session close; render refuses it until appId is changed or
   * the host is disposed.
   */
  private var closedAppId: String? = null
  private var viewportSynchronizer: SurfaceViewportSynchronizer? = null
  /**
   * Dirty flag plus the last laid-out size let layoutOwnedChildren skip work when neither children
   * nor bounds changed; -1 never equals a positive size.
   */
  private var childLayoutDirty = true
  private var cachedChildLayoutWidth = -1
  private var cachedChildLayoutHeight = -1

  fun setPresentationPhase(value: String?) {
    // A null phase counts as hidden; any other unknown string throws instead of being ignored.
    val normalizedPhase = when (value) {
      "visible" -> PresentationPhase.VISIBLE
      "exiting" -> PresentationPhase.EXITING
      "hidden", null -> PresentationPhase.HIDDEN
      else -> throw IllegalArgumentException("presentationPhase must be 'visible', 'exiting', or 'hidden'")
    }
    // Repeating the current phase is a no-op, so re-sending "visible" does not re-run render
    // through this path.
    if (presentationPhase == normalizedPhase) return
    presentationPhase = normalizedPhase
    when (normalizedPhase) {
      PresentationPhase.VISIBLE -> render()
      // Keep the acquired Surface, but reduce viewport tracking to geometry only.
      PresentationPhase.EXITING -> suspendPresentationWork()
      PresentationPhase.HIDDEN -> releasePresentation()
    }
  }

  private fun suspendPresentationWork() {
    viewportSynchronizer?.beginGeometryOnlyTracking()
  }

  fun render() {
    // Render waits for both a window and the visible phase; onAttachedToWindow and
    // setPresentationPhase each call it, so whichever comes last does the work.
    if (!isAttachedToWindow || presentationPhase != PresentationPhase.VISIBLE) return
    val appId = appId ?: return
    val bundleName = runtimeBundleName ?: return
    if (closedAppId == appId) return
    // Undoes the geometry-only tracking that an earlier exiting phase may have set on a retained
    // synchronizer.
    viewportSynchronizer?.resumeFullTracking()
    val currentAppId = attachedAppId
    // Once a Surface is attached, a different appId is reported as an error rather than swapping
    // the Surface.
    if (currentAppId != null && currentAppId != appId) {
      reportError(
        appId,
        MiniAppContainerErrorCode.INVALID_APP_ID.wireValue,
        "appId is immutable for a mounted MiniAppView",
      )
      return
    }

    val startedAt = SystemClock.elapsedRealtimeNanos()
    // Any acquire failure becomes an error event whose code comes from classifyErrorCode and ends
    // render without touching the current attachment.
    val runtime = MiniAppRuntimeManager
      .acquire(
        context,
        this,
        appId,
        bundleName,
        runtimeProtocolVersion,
        runtimeAbi,
        runtimeBuildId,
        requiredCapabilities,
        initialRoute,
        initialParams,
      )
      .getOrElse { error ->
        val code = classifyErrorCode(error)
        val message = error.message ?: "Unable to open mini app: $appId"
        reportError(appId, code, message)
        return
      }
    val next = runtime.surface
    val nextMount = runtime.mountView
    val portal = MiniAppSurfacePortal.obtain(context)
    if (portal == null) {
      // The runtime was already acquired for this host, so ownership is released before reporting,
      // here and on the other failures below.
      MiniAppRuntimeManager.releaseOwner(appId, this)
      reportError(
        appId,
        MiniAppContainerErrorCode.RENDER_FAILED.wireValue,
        "Mini app Surface portal is unavailable: $appId",
      )
      return
    }
    val nextView = next.view
    if (nextView == null) {
      MiniAppRuntimeManager.releaseOwner(appId, this)
      reportError(
        appId,
        MiniAppContainerErrorCode.RENDER_FAILED.wireValue,
        "A retained mini app Surface lost its renderer view: $appId",
      )
      return
    }
    // Compares instances, not equality, so a re-created Surface, mount or portal forces a new
    // attachment.
    val sameAttachment = surface === next && surfaceMount === nextMount && surfacePortal === portal
    val wasOwningPresentation = ownsPresentation
    // Only a complete, owned attachment with a live synchronizer skips re-attaching; after
    // releasePresentation ownsPresentation is false, so the same Surface is attached again.
    val sameSurfaceOwnedByThisHost = sameAttachment && wasOwningPresentation && viewportSynchronizer != null
    // Content that already appeared before this host took ownership is a warm adoption; measure it.
    val measureWarmFrame = !wasOwningPresentation && MiniAppRuntimeManager.hasContentAppeared(appId, next)
    // Captured by the lambda below and assigned near the end of render, so a warm frame that
    // arrives later reports the adoption time; one that fires earlier sees null.
    var warmAdoptionDurationMs: Double? = null
    if (!sameSurfaceOwnedByThisHost) {
      // The previous synchronizer stops before the new attachment so two trackers never drive the
      // portal at once.
      viewportSynchronizer?.stop()
      startRequestedSurface = null
      // A false result means the mount view is held for another host or Activity, and this host
      // does not take it.
      if (!portal.attach(nextMount, this)) {
        MiniAppRuntimeManager.releaseOwner(appId, this)
        reportError(
          appId,
          MiniAppContainerErrorCode.RENDER_FAILED.wireValue,
          "Mini app Surface belongs to another Activity: $appId",
        )
        return
      }
      val onWarmFirstFrame: (() -> Unit)? = if (measureWarmFrame) {
        {
          // Drops the warm-frame report if this host switched apps or Surfaces before the frame
          // arrived.
          if (attachedAppId == appId && surface === next) {
            dispatchTimingEvent(
              "topMiniAppWarmFirstFrame",
              appId,
              System.currentTimeMillis(),
              warmAdoptionDurationMs,
              (SystemClock.elapsedRealtimeNanos() - startedAt) / NANOS_PER_MILLI,
            )
          }
        }
      } else {
        null
      }
      val synchronizer = SurfaceViewportSynchronizer(
        this,
        nextView,
        { portal.synchronize(nextMount, this) },
        onWarmFirstFrame,
      )
      synchronizer.start()
      viewportSynchronizer = synchronizer
    }
    // Attachment fields are committed only after every failure path above has returned.
    attachedAppId = appId
    surface = next
    surfaceMount = nextMount
    surfacePortal = portal
    ownsPresentation = true
    // Replays the runtime's last navigation state so a newly attached host reports it without
    // waiting for a change.
    MiniAppRuntimeManager.navigationState(appId)?.let(::onNavigationStateChanged)
    // Clears any earlier error text or loading view before choosing whether a loading view is
    // needed.
    removeHostOverlays()
    portal.synchronize(nextMount, this)
    // Content already shown by a warm Surface skips the loading overlay; otherwise the overlay
    // stays until onSurfaceContentAppeared.
    if (MiniAppRuntimeManager.hasContentAppeared(appId, next)) {
      removeLoadingView()
    } else {
      ensureLoadingView()
    }
    layoutOwnedChildren()
    if (measureWarmFrame) {
      // Elapsed nanoseconds divided by a double, so 3,500,000 ns gives 3.5 ms.
      warmAdoptionDurationMs = (SystemClock.elapsedRealtimeNanos() - startedAt) / NANOS_PER_MILLI
    }
    // Called last so the start request sees the committed attachment and current bounds.
    startSurfaceWhenHostViewportReady()
  }

  /** Measures and lays out every child to fill this host, skipping work when nothing changed. */
  private fun layoutOwnedChildren() {
    // With zero size the cache is left untouched, so the dirty flag survives until real bounds
    // arrive.
    if (width <= 0 || height <= 0) return
    if (!childLayoutDirty && cachedChildLayoutWidth == width && cachedChildLayoutHeight == height) return
    cachedChildLayoutWidth = width
    cachedChildLayoutHeight = height
    childLayoutDirty = false
    val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    for (index in 0 until childCount) {
      val child = getChildAt(index)
      // Children are measured only when they requested layout or have a different measured size,
      // and laid out only when their frame differs from the full host.
      if (child.isLayoutRequested || child.measuredWidth != width || child.measuredHeight != height) {
        child.measure(widthSpec, heightSpec)
      }
      if (child.left != 0 || child.top != 0 || child.right != width || child.bottom != height) {
        child.layout(0, 0, width, height)
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    render()
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // Marks layout dirty and restarts viewport tracking before re-laying out, so the portal copy
    // is synchronized to the new size.
    childLayoutDirty = true
    viewportSynchronizer?.restartViewportTracking()
    layoutOwnedChildren()
    surfaceMount?.let { mount -> surfacePortal?.synchronize(mount, this) }
    startSurfaceWhenHostViewportReady()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    layoutOwnedChildren()
    // Every layout pass resynchronizes the portal and retries the start, which waits for positive
    // bounds.
    surfaceMount?.let { mount -> surfacePortal?.synchronize(mount, this) }
    startSurfaceWhenHostViewportReady()
  }

  override fun onViewAdded(child: View) {
    // Adding or removing a child invalidates the layout cache even when the host size is
    // unchanged.
    childLayoutDirty = true
    super.onViewAdded(child)
  }

  override fun onViewRemoved(child: View) {
    childLayoutDirty = true
    super.onViewRemoved(child)
  }

  override fun requestLayout() {
    childLayoutDirty = true
    super.requestLayout()
  }

  override fun onDetachedFromWindow() {
    // Disposal resets the phase to hidden, so re-attaching alone does not render; the phase must
    // be set to visible again.
    disposePresentationHost()
    super.onDetachedFromWindow()
  }

  private fun startSurfaceWhenHostViewportReady() {
    val appId = attachedAppId ?: return
    val nextSurface = surface ?: return
    if (!isAttachedToWindow || width <= 0 || height <= 0) return
    // Start one request per acquired Surface, once the host has positive bounds and is attached
    // to a window.
    if (startRequestedSurface === nextSurface) return
    startRequestedSurface = nextSurface
    // The latch is set before the call, so a synchronous callback or re-entrant layout does not
    // issue a second start.
    MiniAppRuntimeManager.startSurface(appId, nextSurface).onFailure { error ->
      // Clear the one-shot latch only if the same Surface is still requested, and report the
      // failure only while that Surface is still attached here.
      if (startRequestedSurface === nextSurface) startRequestedSurface = null
      if (attachedAppId != appId || surface !== nextSurface) return@onFailure
      reportError(
        appId,
        classifyErrorCode(error),
        error.message ?: "Unable to start mini app: $appId",
      )
    }
  }

  internal fun onSurfaceContentAppeared(
    targetAppId: String,
    sessionId: String,
    targetSurface: ReactSurfaceImpl,
    timestampMs: Long,
  ) {
    // Callbacks for another app or an older Surface instance are ignored.
    if (attachedAppId != targetAppId || surface !== targetSurface) return
    removeLoadingView()
    // The accessibility description carries the app and session as a readiness marker;
    // onSurfaceReady writes its own marker the same way.
    contentDescription = "miniapp-content-ready:$targetAppId:$sessionId"
    dispatchTimingEvent("topMiniAppFirstFrame", targetAppId, timestampMs)
  }

  internal fun onSurfaceReady(
    targetAppId: String,
    sessionId: String,
    targetSurface: ReactSurfaceImpl,
    timestampMs: Long,
  ) {
    if (attachedAppId != targetAppId || surface !== targetSurface) return
    contentDescription = "miniapp-runtime-ready:$targetAppId:$sessionId"
    dispatchTimingEvent("topMiniAppReady", targetAppId, timestampMs)
  }

  internal fun onNavigationStateChanged(state: MiniAppRuntimeManager.NavigationState) {
    // Filtered by appId only, since the state carries no Surface.
    if (attachedAppId != state.appId) return
    UIManagerHelper.getEventDispatcher(UIManagerHelper.getReactContext(this))?.dispatchEvent(
      MiniAppNavigationEvent(UIManagerHelper.getSurfaceId(this), id, state),
    )
  }

  internal fun onHostRequest(
    targetAppId: String,
    request: MiniAppRuntimeManager.HostRequest,
  ) {
    // Exit and close requests reach JavaScript only while this host owns the presentation.
    if (attachedAppId != targetAppId || !ownsPresentation) return
    val eventName = when (request) {
      MiniAppRuntimeManager.HostRequest.EXIT -> "topMiniAppExitRequest"
      MiniAppRuntimeManager.HostRequest.CLOSE -> "topMiniAppCloseRequest"
    }
    UIManagerHelper.getEventDispatcher(UIManagerHelper.getReactContext(this))?.dispatchEvent(
      MiniAppHostRequestEvent(
        UIManagerHelper.getSurfaceId(this),
        id,
        eventName,
        targetAppId,
      ),
    )
  }

  internal fun onHostMethodRequest(
    targetAppId: String,
    requestId: String,
    method: String,
    payloadJson: String,
  ): Boolean {
    // Returns false whenever the event could not be dispatched, so the caller can tell that no
    // host handled the method.
    if (attachedAppId != targetAppId || !ownsPresentation) return false
    val reactContext = UIManagerHelper.getReactContext(this) ?: return false
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return false
    dispatcher.dispatchEvent(
      MiniAppHostMethodEvent(
        UIManagerHelper.getSurfaceId(this),
        id,
        targetAppId,
        requestId,
        method,
        payloadJson,
      ),
    )
    return true
  }

  private fun dispatchTimingEvent(
    eventName: String,
    appId: String,
    timestampMs: Long,
    warmAdoptionDurationMs: Double? = null,
    warmVisibleFrameDurationMs: Double? = null,
  ) {
    // Each timing event is logged at warn level, with "-" in place of missing durations.
    Log.w(
      TIMING_LOG_TAG,
      "event=$eventName appId=$appId timestampMs=$timestampMs " +
        "warmAdoptionDurationMs=${warmAdoptionDurationMs ?: "-"} " +
        "warmVisibleFirstFrameMs=${warmVisibleFrameDurationMs ?: "-"}",
    )
    val reactContext = UIManagerHelper.getReactContext(this)
    UIManagerHelper.getEventDispatcher(reactContext)?.dispatchEvent(
      MiniAppTimingEvent(
        UIManagerHelper.getSurfaceId(this),
        id,
        eventName,
        appId,
        timestampMs,
        warmAdoptionDurationMs,
        warmVisibleFrameDurationMs,
      ),
    )
  }

  /**
   * A fatal error closes this appId and drops the attachment fields; the synchronizer was already
   * stopped by showContainerError.
   */
  internal fun onRuntimeFatalError(targetAppId: String, message: String) {
    if (attachedAppId != targetAppId) return
    closedAppId = targetAppId
    reportError(targetAppId, MiniAppContainerErrorCode.RENDER_FAILED.wireValue, message)
    clearAttachmentReferences()
  }

  internal fun onRuntimeBusinessError(targetAppId: String, code: String, message: String) {
    if (attachedAppId != targetAppId) return
    closedAppId = targetAppId
    reportError(targetAppId, code, message)
    clearAttachmentReferences()
  }

  /**
   * Detaches this host when the session of its current Surface is closed, hiding the mount view
   * and keeping the app closed until a different appId is set.
   */
  internal fun onSessionClosed(targetAppId: String, targetSurface: ReactSurfaceImpl) {
    // Requires the same Surface instance, so closing an older session does not detach a newer
    // attachment.
    if (attachedAppId != targetAppId || surface !== targetSurface) return
    closedAppId = targetAppId
    viewportSynchronizer?.stop()
    viewportSynchronizer = null
    surfaceMount?.let { mount -> surfacePortal?.hide(mount) }
    removeHostOverlays()
    clearAttachmentReferences()
  }

  /**
   * Clears fields only; it neither releases runtime ownership nor stops the synchronizer, so
   * callers do those first where needed.
   */
  private fun clearAttachmentReferences() {
    attachedAppId = null
    surface = null
    surfaceMount = null
    surfacePortal = null
    startRequestedSurface = null
    ownsPresentation = false
  }

  private fun ensureLoadingView() {
    // An existing loading view still parented here is reused instead of adding a second one.
    loadingView?.let {
      if (it.parent === this) {
        // The loading overlay must remain topmost while content is appearing.
        it.bringToFront()
        return
      }
    }
    val density = resources.displayMetrics.density
    val layout = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.WHITE)
      contentDescription = "miniapp-native-loading"
      addView(ProgressBar(context))
      addView(
        TextView(context).apply {
          text = "正在加载小程序"
          gravity = Gravity.CENTER
          setTextColor(Color.rgb(100, 116, 139))
          // 12 dp of top padding; at density 2.0 that is 24 px.
          setPadding(0, (12 * density).toInt(), 0, 0)
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
      )
    }
    loadingView = layout
    addView(
      layout,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
    )
  }

  private fun removeLoadingView() {
    loadingView?.let(::removeView)
    loadingView = null
  }

  private fun removeHostOverlays() {
    // Keep only the Surface mount view; every other child is a host overlay.
    for (index in childCount - 1 downTo 0) {
      if (getChildAt(index) !== surfaceMount) removeViewAt(index)
    }
    // The loading view, if any, was removed above as an overlay, so its reference is dropped too.
    loadingView = null
  }

  private fun showContainerError(message: String) {
    // Stops tracking and hides the mount view so the error text is not covered by the Surface.
    viewportSynchronizer?.stop()
    viewportSynchronizer = null
    surfaceMount?.let { mount -> surfacePortal?.hide(mount) }
    loadingView = null
    removeHostOverlays()
    addView(
      TextView(context).apply {
        text = message
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        gravity = Gravity.CENTER
        setTextColor(Color.RED)
        contentDescription = "miniapp-container-error:$message"
      },
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )
  }

  private fun reportError(appId: String, code: String, message: String) {
    // The on-screen message is shown before the event is sent, and the event carries whether the
    // code counts as recoverable.
    showContainerError(message)
    UIManagerHelper.getEventDispatcher(UIManagerHelper.getReactContext(this))?.dispatchEvent(
      MiniAppErrorEvent(
        UIManagerHelper.getSurfaceId(this),
        id,
        appId,
        code,
        message,
        MiniAppContainerErrorCode.isRecoverable(code),
      ),
    )
  }

  /**
   * Only MiniAppContainerException supplies its own code; every other throwable becomes
   * START_FAILED.
   */
  private fun classifyErrorCode(error: Throwable): String =
    (error as? MiniAppContainerException)?.errorCode?.wireValue
      ?: MiniAppContainerErrorCode.START_FAILED.wireValue

  private fun releasePresentation() {
    viewportSynchronizer?.stop()
    viewportSynchronizer = null
    // Ownership is read before the overlays go, and a host that never owned the Surface leaves the
    // mount view alone.
    val owns = ownsPresentation
    removeHostOverlays()
    if (!owns) return
    val mount = surfaceMount
    // Only hide the mount view when the runtime confirms this host was the owner.
    if (MiniAppRuntimeManager.releaseOwner(attachedAppId, this) && mount != null) {
      surfacePortal?.hide(mount)
    }
    // Ownership is cleared even if the runtime denied it, while attachedAppId and the Surface stay
    // set so a later render can attach again.
    ownsPresentation = false
  }

  internal fun disposePresentationHost() {
    // Set directly rather than through setPresentationPhase, so disposal does not depend on the
    // current phase.
    presentationPhase = PresentationPhase.HIDDEN
    releasePresentation()
    clearAttachmentReferences()
    // Disposal forgets any closed app, so a fresh attach with the same appId can render again.
    closedAppId = null
  }

  override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
    // The insets passed on are the ones the synchronizer records, and tracking restarts so the
    // portal reflects them.
    val consumed = super.onApplyWindowInsets(insets)
    viewportSynchronizer?.apply {
      updateInsets(WindowInsetsCompat.toWindowInsetsCompat(consumed, this@MiniAppSurfaceHostView))
      restartViewportTracking()
    }
    return consumed
  }

  private enum class PresentationPhase {
    VISIBLE,
    EXITING,
    HIDDEN,
  }

  private companion object {
    const val TIMING_LOG_TAG = "TorbeTraTiming"
    /**
     * A double, so timing divisions keep fractional milliseconds.
     */
    const val NANOS_PER_MILLI = 1_000_000.0
  }
}
