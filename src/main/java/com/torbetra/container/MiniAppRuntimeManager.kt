/*
 * Keeps one shared React Native host and a table of per-mini-app Sessions, each holding a
 * ReactSurfaceImpl and the MiniAppSurfaceMountView that wraps its renderer view. acquire validates
 * the request and reserves a slot under the object lock, builds the host and Surface outside the
 * lock, then checks its reservation token again before publishing the Session. From there,
 * startSurface, the report* signals and close drive each Session's state machine. Closing moves a
 * Session from sessions to closingSessions, detaches its view, notifies the owner and stops or
 * disposes the Surface, with main-thread timeouts as backstops. A fatal runtime error, a host
 * destroy or an idle reset tears the host down behind runtimeTransitionInProgress and
 * destroyingHost, which reject acquisitions until maybeFinishRuntimeTransitionLocked lifts them;
 * all mutable tables are guarded by this object's monitor.
 */
package com.torbetra.container

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import com.callstack.repack.ScriptManagerPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.common.LifecycleState
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactSurfaceImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.ThemedReactContext
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object MiniAppRuntimeManager {
  /**
   * What acquire hands back; on the reuse path both fields are the instances of the existing
   * Session, not new ones.
   */
  data class SurfaceHandle(
    val surface: ReactSurfaceImpl,
    val mountView: MiniAppSurfaceMountView,
  )

  /**
   * Last title and back availability reported for a Session; the title is stored trimmed by
   * reportNavigationState.
   */
  data class NavigationState(
    val appId: String,
    val title: String,
    val canGoBack: Boolean,
  )

  /**
   * Passed unchanged to the owning view by reportHostRequest; this object does not act on it
   * itself.
   */
  enum class HostRequest { EXIT, CLOSE }

  /**
   * All four fields take part in data-class equality, so a second acquire that differs in any one
   * of them, for example the same bundle name with another buildId, is rejected with
   * RUNTIME_IDENTITY_CONFLICT while a Runtime is configured.
   */
  private data class RuntimeIdentity(
    val bundleName: String,
    val protocolVersion: Int,
    val runtimeAbi: String,
    val buildId: String,
  )

  /**
   * One in-flight host method call, stored in the Session under its requestId; the timeout
   * Runnable is compared by identity in its own body, so a timer only rejects the entry it was
   * created with.
   */
  private data class PendingHostMethod(
    val requestId: String,
    val sessionId: String,
    val descriptor: MiniAppHostMethodDescriptor,
    val promise: Promise,
    val timeout: Runnable,
  )

  /**
   * Per-app record. The lifecycle state machine decides the start and close transitions, and the
   * nullable timestamps feed sessionSnapshots. owner is weak and null or cleared means the Session
   * runs in the background. disposalStarted makes disposeWithoutStop run once even when a close
   * timeout and a stop completion both reach it.
   */
  private data class Session(
    val appId: String,
    val sessionId: String,
    val surface: ReactSurfaceImpl,
    val mountView: MiniAppSurfaceMountView,
    val grantedCapabilities: Set<String>,
    var owner: WeakReference<MiniAppSurfaceHostView>? = null,
    val lifecycle: SurfaceSessionStateMachine = SurfaceSessionStateMachine(),
    val closeCompletion: SurfaceCloseCompletion = SurfaceCloseCompletion(),
    val createdAtMs: Long = System.currentTimeMillis(),
    var lastForegroundAtMs: Long? = null,
    var lastBackgroundAtMs: Long? = null,
    var readyAtMs: Long? = null,
    var firstFrameAtMs: Long? = null,
    var lastErrorCode: String? = null,
    var lastErrorMessage: String? = null,
    var startTimeout: Runnable? = null,
    var closeTimeout: Runnable? = null,
    var disposalStarted: Boolean = false,
    var navigationTitle: String = "",
    var navigationCanGoBack: Boolean = false,
    val pendingHostMethods: MutableMap<String, PendingHostMethod> = LinkedHashMap(),
  )

  /**
   * Placeholder kept in sessionReservations while acquire creates the Surface outside the lock.
   * The random token tells a later step whether the entry it sees is still its own.
   * runtimeIdentityBefore is null when this acquire pinned configuredRuntimeIdentity, which lets a
   * cancel unpin it again.
   */
  private data class SessionReservation(
    val appId: String,
    val token: String,
    val runtimeIdentityBefore: RuntimeIdentity?,
    val requiresAssetProbe: Boolean,
  )

  /**
   * Collected under the lock in destroyHostOnMainThread and carried out after the lock is
   * released.
   */
  private data class HostDestroyPlan(
    val host: ReactHost?,
    val lifecycleAction: HostLifecycleAction,
    val closingTransactions: List<ClosingTransaction>,
  )

  /**
   * owner is read before publishClosingLocked clears session.owner, so the close notification can
   * still reach the view that held the Session.
   */
  private data class ClosingTransaction(
    val session: Session,
    val owner: MiniAppSurfaceHostView?,
  )

  /**
   * Attached or background Sessions that are not closing, at most one per appId; insertion order
   * is kept and evictBackground walks these values.
   */
  private val sessions = LinkedHashMap<String, Session>()
  /**
   * Sessions between publishClosingLocked and the end of disposal; they count against
   * MAX_ACTIVE_SESSIONS, and while one exists acquire passes closing=true to the admission policy
   * for that appId.
   */
  private val closingSessions = LinkedHashMap<String, Session>()
  /**
   * In-flight acquisitions; also counted toward MAX_ACTIVE_SESSIONS, so the limit holds while the
   * Surfaces are still being built.
   */
  private val sessionReservations = LinkedHashMap<String, SessionReservation>()
  /**
   * Created lazily by host() on the first Surface and set back to null by every teardown path.
   */
  private var reactHost: ReactHost? = null
  /**
   * Host whose destroy is in progress; non-null blocks acquire, and completeRuntimeRecovery
   * compares against it by identity to finish only once.
   */
  private var destroyingHost: ReactHost? = null
  /**
   * Weak, so the activity can be collected; it is used as a fallback whenever lifecycle calls
   * arrive without one.
   */
  private var currentActivity: WeakReference<Activity>? = null
  /**
   * App IDs whose business chunk loaded in the current host; filled by reportBusinessChunkLoaded
   * and cleared only when no host remains, and isArtifactVersionPinnedInCurrentRuntime reads it.
   */
  private val loadedAppIds = mutableSetOf<String>()
  private val runtimeCircuitBreaker = RuntimeCircuitBreaker()
  private val hostLifecycle = HostLifecycleStateMachine()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Three daemon threads that block in observeTask on React tasks so the main thread never waits;
   * a fourth concurrent wait queues until one finishes.
   */
  private val taskWaitExecutor: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
    Thread(runnable, "rn-miniapp-surface-task").apply {
      // Daemon threads do not keep the process alive while they block on a task.
      isDaemon = true
    }
  }
  /**
   * Matched against the whole trimmed name, which later becomes the asset path "$name.bundle";
   * "core.v2" passes, while "../core" is rejected because "/" is outside the set.
   */
  private val runtimeBundleNamePattern = Regex("[A-Za-z0-9._-]+")
  /**
   * Pinned by the first acquire that gets past admission and cleared only when no host, Session or
   * reservation is left.
   */
  private var configuredRuntimeIdentity: RuntimeIdentity? = null
  /**
   * Barrier against acquire during host teardown or recovery; maybeFinishRuntimeTransitionLocked
   * is the only place that lowers it.
   */
  private var runtimeTransitionInProgress = false
  /**
   * Captured on each acquire; rollback scheduling, markHealthy and rollback completion skip
   * silently while it is still null.
   */
  private var applicationContext: Context? = null

  // Creates or reuses the dedicated ReactSurface and MountView for a given React Native App ID.
  fun acquire(
    context: Context,
    owner: MiniAppSurfaceHostView,
    appId: String,
    runtimeBundleName: String,
    protocolVersion: Int?,
    runtimeAbi: String?,
    buildId: String?,
    requiredCapabilities: List<String>,
    initialRoute: String?,
    bundle: Bundle?,
  ): Result<SurfaceHandle> {
    // Host creation and view construction below assume the main thread; host() relies on this to
    // assert that no other host was created between its two locked sections.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      return Result.failure(
        miniAppContainerException(
          MiniAppContainerErrorCode.START_FAILED,
          "Mini-app Surface acquisition must run on the main thread",
        ),
      )
    }
    // A React-provided context carries the current lifecycle, so it is pushed into hostLifecycle
    // before any host is created and replayed.
    if (context is ThemedReactContext) {
      context.reactApplicationContext?.let { reactContext ->
        synchronizeHostLifecycle(
          reactContext.lifecycleState,
          reactContext.currentActivity,
        )
      }
    }

    val appContext = context.applicationContext
    // A failed artifact rollback waits for an idle reset, so this appId cannot start until
    // maybeCompleteFailedArtifactRollback completes it.
    if (MiniAppArtifactStore.hasPendingRollback(appContext, appId)) {
      return Result.failure(
        miniAppContainerException(
          MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
          "A failed mini-app artifact rollback is waiting for Runtime reset",
        ),
      )
    }
    val normalizedBundle = runtimeBundleName.trim()
    val normalizedCapabilities = requiredCapabilities.toSet()
    // Duplicates are rejected rather than merged: ["camera", "camera"] has size 2 but its set has
    // size 1, so the call fails.
    if (requiredCapabilities.size != normalizedCapabilities.size) {
      return Result.failure(
        miniAppContainerException(
          MiniAppContainerErrorCode.CAPABILITY_UNAVAILABLE,
          "requiredCapabilities must not contain duplicates",
        ),
      )
    }
    // Set difference against the registered modules; the message lists the leftovers sorted so it
    // is stable across calls.
    val unsupportedCapabilities =
      normalizedCapabilities - MiniAppRuntimeTurboModules.registeredCapabilities()
    if (unsupportedCapabilities.isNotEmpty()) {
      return Result.failure(
        miniAppContainerException(
          MiniAppContainerErrorCode.CAPABILITY_UNAVAILABLE,
          "Unsupported requiredCapabilities: ${unsupportedCapabilities.sorted()}",
        ),
      )
    }
    // Local helper that only shortens the failure returns below; it has no side effects.
    fun failRequirement(code: MiniAppContainerErrorCode, message: String): Result<SurfaceHandle> =
      Result.failure(miniAppContainerException(code, message))

    if (!runtimeBundleNamePattern.matches(normalizedBundle)) {
      return failRequirement(
        MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
        "runtimeBundleName must contain only letters, digits, '.', '_' or '-'",
      )
    }
    // A missing version gets its own message, separate from an unsupported one.
    if (protocolVersion == null) {
      return Result.failure(
        miniAppContainerException(
          MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
          "runtimeIdentity protocolVersion is required",
        ),
      )
    }
    // The ABI and build ID are trimmed first, so a blank value such as "  " counts as missing.
    val normalizedAbi =
      runtimeAbi?.trim()?.takeIf { it.isNotEmpty() }
        ?: return failRequirement(
          MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
          "runtimeIdentity runtimeAbi is required",
        )
    val normalizedBuildId =
      buildId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return failRequirement(
          MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
          "runtimeIdentity buildId is required",
        )
    // Only one exact protocol version is accepted; there is no range.
    if (protocolVersion != RUNTIME_PROTOCOL_VERSION) {
      return failRequirement(
        MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE,
        "Unsupported mini-app runtime protocol: $protocolVersion",
      )
    }
    val identity =
      RuntimeIdentity(
        bundleName = normalizedBundle,
        protocolVersion = protocolVersion,
        runtimeAbi = normalizedAbi,
        buildId = normalizedBuildId,
      )
    // Every admission check and the reservation happen in one critical section, so the tables
    // cannot change between the check and the insert.
    val reservation = synchronized(this) {
      applicationContext = appContext
      // Acquisitions fail fast while the old host is being destroyed or closing Sessions are still
      // draining.
      if (runtimeTransitionInProgress || destroyingHost != null) {
        return Result.failure(
          miniAppContainerException(
            MiniAppContainerErrorCode.RUNTIME_RECOVERING,
            "The shared mini-app Runtime is transitioning between host contexts",
          ),
        )
      }
      // The circuit uses elapsedRealtime, which is monotonic, so wall-clock changes cannot shorten
      // or extend the blocked window.
      val blockedUntil =
        runtimeCircuitBreaker.blockedUntil(SystemClock.elapsedRealtime())
      if (blockedUntil != null) {
        return Result.failure(
          miniAppContainerException(
            MiniAppContainerErrorCode.RUNTIME_CIRCUIT_OPEN,
            "The shared mini-app Runtime circuit is open until elapsedRealtime=$blockedUntil",
          ),
        )
      }
      val existingConfiguredIdentity = configuredRuntimeIdentity
      // Only compared when a Runtime identity is already pinned; the first caller's identity wins
      // until the Runtime becomes idle again.
      if (existingConfiguredIdentity != null && existingConfiguredIdentity != identity) {
        return Result.failure(
          miniAppContainerException(
            MiniAppContainerErrorCode.RUNTIME_IDENTITY_CONFLICT,
            "The shared runtime identity conflicts with the already loaded Runtime",
          ),
        )
      }
      // A second acquire for an appId whose Surface is still being created is rejected, not merged
      // into the first.
      if (sessionReservations.containsKey(appId)) {
        return Result.failure(
          miniAppContainerException(
            MiniAppContainerErrorCode.SESSION_ALREADY_ATTACHED,
            "Mini app Session creation is already in progress: $appId",
          ),
        )
      }
      val existingSession = sessions[appId]
      // The count includes live, closing and reserved slots; for example, 2 sessions plus 1
      // closing reach MAX_ACTIVE_SESSIONS = 3. attachedToThisView is true when there is no
      // Session, no live owner, or the same owner.
      val admission = SessionAdmissionPolicy.evaluate(
        appId = appId,
        currentSessions = sessions.size + closingSessions.size + sessionReservations.size,
        closing = closingSessions.containsKey(appId),
        attached = existingSession != null,
        attachedToThisView = existingSession?.owner?.get().let { it == null || it === owner },
        maxSessions = MAX_ACTIVE_SESSIONS,
      )
      if (admission is SessionAdmission.Reject) {
        return Result.failure(
          miniAppContainerException(
            admission.code.toContainerErrorCode(),
            admission.message,
          ),
        )
      }
      // Reuse rebinds the existing Surface to this owner; attach() returning false means the state
      // machine already moved toward close.
      if (admission == SessionAdmission.Reuse && existingSession != null) {
        if (!existingSession.lifecycle.attach()) {
          return Result.failure(
            miniAppContainerException(
              MiniAppContainerErrorCode.SESSION_CLOSING,
              "Mini app session is closing: $appId",
            ),
          )
        }
        existingSession.owner = WeakReference(owner)
        existingSession.lastForegroundAtMs = System.currentTimeMillis()
        return Result.success(
          SurfaceHandle(
            surface = existingSession.surface,
            mountView = existingSession.mountView,
          ),
        )
      }
      // Pinning happens before the reservation is published, and runtimeIdentityBefore records
      // whether this call did it.
      if (configuredRuntimeIdentity == null) {
        configuredRuntimeIdentity = identity
      }
      val token = UUID.randomUUID().toString()
      // The asset probe is needed only when no host exists, because only then will a new host load
      // the bundle from assets.
      val pendingReservation =
        SessionReservation(
          appId = appId,
          token = token,
          runtimeIdentityBefore = existingConfiguredIdentity,
          requiresAssetProbe = reactHost == null,
        )
      sessionReservations[appId] = pendingReservation
      pendingReservation
    }

    if (reservation.requiresAssetProbe) {
      val probeFailure =
        runCatching {
          // Opening and immediately closing the asset turns a missing bundle into ARTIFACT_MISSING
          // here instead of a later host startup failure.
          context.assets.open("$normalizedBundle.bundle").use { }
        }.exceptionOrNull()
      if (probeFailure != null) {
        // The reservation is released before returning, so the slot and a freshly pinned identity
        // are not left behind.
        cancelSessionReservation(reservation)
        return Result.failure(
          miniAppContainerException(
            MiniAppContainerErrorCode.ARTIFACT_MISSING,
            "Executable mini-app Bundle is missing: $normalizedBundle.bundle",
            probeFailure,
          ),
        )
      }
    }

    // The appId plus a random UUID becomes the sessionId; it is sent in the initial props, and
    // every later signal must echo it to be applied.
    val surfaceId = "$appId-${UUID.randomUUID()}"
    val surface =
      runCatching {
        // host() may build the shared host here; any exception, including a failed cast, falls
        // into getOrElse and becomes START_FAILED.
        host(context, normalizedBundle).createSurface(
          context,
          "TorbeTraSurface",
          createInitialProps(
            appId = appId,
            sessionId = surfaceId,
            initialRoute = initialRoute,
            params = bundle,
          ),
        ) as ReactSurfaceImpl
      }.getOrElse { error ->
        cancelSessionReservation(reservation)
        return Result.failure(
          error.asMiniAppContainerException(
            MiniAppContainerErrorCode.START_FAILED,
            "Unable to create mini app Surface: $appId",
          ),
        )
      }
    val reactMountView =
      surface.view
        ?: run {
          // The Surface was never published, so it is disposed directly rather than through the
          // Session close path.
          disposeUntrackedSurface(surface)
          cancelSessionReservation(reservation)
          return Result.failure(
            miniAppContainerException(
              MiniAppContainerErrorCode.START_FAILED,
              "Mini app surface did not create a renderer view: $appId",
            ),
          )
        }

    val mountView =
      try {
        // The wrapper is built with the renderer view's own context.
        MiniAppSurfaceMountView(reactMountView.context, reactMountView)
      } catch (error: RuntimeException) {
        disposeUntrackedSurface(surface)
        cancelSessionReservation(reservation)
        return Result.failure(
          error.asMiniAppContainerException(
            MiniAppContainerErrorCode.START_FAILED,
            "Unable to create mini app Surface mount: $appId",
          ),
        )
      }
    // The Session exists only locally until the locked check below publishes it.
    val session =
      Session(
        appId = appId,
        sessionId = surfaceId,
        surface = surface,
        mountView = mountView,
        grantedCapabilities = normalizedCapabilities,
        owner = WeakReference(owner),
      )
    // A new state machine must accept attach; check throws otherwise.
    check(session.lifecycle.attach())
    session.lastForegroundAtMs = System.currentTimeMillis()
    // Conditions are checked again because the lock was released while the Surface was built.
    val insertFailure = synchronized(this) {
      val pendingReservation = sessionReservations[appId]
      when {
        // A token mismatch leaves the tables alone, since the entry now belongs to another
        // acquisition.
        pendingReservation?.token != reservation.token ->
          miniAppContainerException(
            MiniAppContainerErrorCode.START_FAILED,
            "Mini app Session reservation changed during creation: $appId",
          )
        runtimeTransitionInProgress || destroyingHost != null -> {
          cancelSessionReservationLocked(reservation)
          miniAppContainerException(
            MiniAppContainerErrorCode.RUNTIME_RECOVERING,
            "The shared mini-app Runtime began transitioning during Session creation",
          )
        }
        sessions.containsKey(appId) || closingSessions.containsKey(appId) -> {
          cancelSessionReservationLocked(reservation)
          miniAppContainerException(
            MiniAppContainerErrorCode.SESSION_ALREADY_ATTACHED,
            "Mini app Session state changed during creation: $appId",
          )
        }
        else -> {
          // Swapping the reservation for the Session in one step keeps the admission count
          // unchanged.
          sessionReservations.remove(appId)
          sessions[appId] = session
          null
        }
      }
    }
    insertFailure?.let {
      // Disposal runs outside the lock because clearing and detaching touch the Surface.
      disposeUntrackedSurface(surface)
      return Result.failure(it)
    }
    return Result.success(SurfaceHandle(surface, mountView))
  }

  private fun cancelSessionReservation(reservation: SessionReservation) =
    synchronized(this) {
      cancelSessionReservationLocked(reservation)
    }

  /**
   * Caller holds the lock. Only the reservation with the matching token is removed, and the
   * identity is unpinned only if this reservation pinned it and nothing else is left; a
   * reservation made while another Session existed keeps the identity.
   */
  private fun cancelSessionReservationLocked(reservation: SessionReservation) {
    val current = sessionReservations[reservation.appId]
    if (current?.token == reservation.token) {
      sessionReservations.remove(reservation.appId)
      if (
        reservation.runtimeIdentityBefore == null &&
        reactHost == null &&
        sessions.isEmpty() &&
        closingSessions.isEmpty() &&
        sessionReservations.isEmpty()
      ) {
        configuredRuntimeIdentity = null
      }
    }
  }

  @Synchronized
  fun releaseOwner(appId: String?, owner: MiniAppSurfaceHostView): Boolean {
    val normalizedAppId = appId ?: return false
    val session = sessions[normalizedAppId] ?: return false
    if (session.owner?.get() !== owner) {
      return false
    }
    session.owner = null
    session.lifecycle.detach()
    session.lastBackgroundAtMs = System.currentTimeMillis()
    return true
  }

  /**
   * Returns true only when this call actually started the Surface; false means it waits for layout
   * or a start was already requested.
   */
  fun startSurface(appId: String, surface: ReactSurfaceImpl): Result<Boolean> {
    val session =
      synchronized(this) {
        val existingSession =
          sessions[appId]
            ?: return Result.failure(
              miniAppContainerException(
                MiniAppContainerErrorCode.START_FAILED,
                "Mini app session does not exist: $appId",
              ),
            )
        if (existingSession.surface !== surface) {
          return Result.failure(
            miniAppContainerException(
              MiniAppContainerErrorCode.START_FAILED,
              "Mini app surface changed unexpectedly: $appId",
            ),
          )
        }
        // The state machine turns repeated layout callbacks into at most one START decision.
        when (existingSession.lifecycle.layoutReady()) {
          StartRequestDecision.WAIT_FOR_LAYOUT,
          StartRequestDecision.ALREADY_REQUESTED,
          -> return Result.success(false)
          StartRequestDecision.CLOSED -> {
            return Result.failure(
              miniAppContainerException(
                MiniAppContainerErrorCode.SESSION_CLOSING,
                "Mini app session is closing: $appId",
              ),
            )
          }
          StartRequestDecision.START -> Unit
        }
        // The startup timer is armed under the lock before start() runs, so even a start that
        // never completes is bounded.
        scheduleStartTimeout(existingSession)
        existingSession
      }
    Log.i(
      "TorbeTraRuntime",
      "Starting surface after host viewport ready: appId=$appId sessionId=${session.sessionId} surfaceId=${surface.surfaceID}",
    )
    // start() runs outside the lock; a synchronous throw is routed through completeStart like a
    // failed task.
    val task =
      runCatching { surface.start() }.getOrElse { error ->
        val failure =
          error.asMiniAppContainerException(
            MiniAppContainerErrorCode.START_FAILED,
            "Unable to start mini app Surface: $appId",
          )
        completeStart(session, failure)
        return Result.failure(failure)
      }
    // A cancelled task counts as a failure even when no error object is reported.
    observeTask(task) { error ->
      val terminalError =
        error
          ?: if (task.isCancelled) {
            CancellationException("Mini app surface start was cancelled: $appId")
          } else {
            null
          }
      completeStart(session, terminalError)
    }
    return Result.success(true)
  }

  @Synchronized
  fun hasContentAppeared(appId: String, surface: ReactSurfaceImpl): Boolean {
    val session = sessions[appId]?.takeIf { it.surface === surface } ?: return false
    return session.lifecycle.hasContentAppeared
  }

  // onComplete runs once the Session's Surface has been disposed, or immediately when no Session exists.
  fun close(appId: String, onComplete: (Throwable?) -> Unit) {
    // The callback is queued on whichever table holds the Session, so a close request for an
    // already closing Session still waits for its disposal.
    val session =
      synchronized(this) {
        sessions[appId]?.also {
          it.closeCompletion.add(onComplete)
        } ?: run {
          closingSessions[appId]?.also {
            it.closeCompletion.add(onComplete)
          } ?: return@synchronized null
        }
      }
    if (session == null) {
      onComplete(null)
      return
    }
    // For an already closing Session, beginClosing returns early and only the queued callback
    // remains.
    beginClosing(session)
  }

  fun closeAll(onComplete: (Throwable?) -> Unit) {
    // Keys from both tables are taken once; Sessions that appear later are not part of this call.
    val appIds = synchronized(this) { (sessions.keys + closingSessions.keys).distinct() }
    if (appIds.isEmpty()) {
      onComplete(null)
      return
    }

    var remaining = appIds.size
    var firstError: Throwable? = null
    // Each per-app callback decrements the counter under the lock, and the last one reports the
    // first error seen; for example, if three apps close and the second fails, onComplete receives
    // that error after the third finishes.
    appIds.forEach { appId ->
      close(appId) { error ->
        val shouldComplete =
          synchronized(this) {
            if (firstError == null && error != null) {
              firstError = error
            }
            remaining -= 1
            remaining == 0
          }
        if (shouldComplete) {
          onComplete(firstError)
        }
      }
    }
  }

  private fun completeStart(session: Session, error: Throwable?) {
    // A failure cancels the startup timer, while a success keeps it running because the timer
    // waits for first content, not for start completion.
    val (decision, failure) = synchronized(this) {
      if (error != null) {
        cancelStartTimeout(session)
      }
      val startDecision = session.lifecycle.completeStart(error == null)
      // The failure is reported only while this Session is still the current one for its appId; a
      // replaced Session yields null, and nothing is reported.
      val startFailure =
        if (
          startDecision == StartCompletionDecision.REPORT_FAILURE &&
          sessions[session.appId] === session &&
          error != null
        ) {
          error.asMiniAppContainerException(
            MiniAppContainerErrorCode.START_FAILED,
            "Unable to start mini app Surface: ${session.appId}",
          ).also { normalized ->
            session.lastErrorCode = MiniAppContainerErrorCode.START_FAILED.wireValue
            session.lastErrorMessage = normalized.message
          }
        } else {
          null
        }
      Pair(startDecision, startFailure)
    }
    when (decision) {
      StartCompletionDecision.NONE -> {
        if (error == null) {
          Log.i(
            "TorbeTraRuntime",
            "Surface start task completed: appId=${session.appId} sessionId=${session.sessionId} surfaceId=${session.surface.surfaceID}; awaitingContent=${!session.lifecycle.hasContentAppeared}",
          )
        }
      }
      StartCompletionDecision.REPORT_FAILURE -> {
        failure?.let {
          // The owner gets a business error callback instead of the default onSessionClosed
          // notification.
          beginClosing(session) { liveOwner ->
            liveOwner?.onRuntimeBusinessError(
              targetAppId = session.appId,
              code = MiniAppContainerErrorCode.START_FAILED.wireValue,
              message = it.message.orEmpty(),
            )
          }
        }
      }
      // These decisions cover a close that was requested while start was in flight; the start
      // result now decides how the Surface goes away.
      StartCompletionDecision.DISPOSE_WITHOUT_STOP,
      -> disposeWithoutStop(session)
      StartCompletionDecision.STOP_THEN_DISPOSE -> stopThenDispose(session)
    }
  }

  // Stops and/or disposes a closing Session depending on its lifecycle state.
  private fun closeSession(session: Session) {
    cancelStartTimeout(session)
    // The state machine decides whether stop is needed: a Surface that never started is only
    // disposed.
    when (session.lifecycle.requestClose()) {
      CloseDecision.DISPOSE_WITHOUT_STOP -> disposeWithoutStop(session)
      CloseDecision.STOP_THEN_DISPOSE -> {
        scheduleCloseTimeout(session)
        stopThenDispose(session)
      }
      // Nothing is stopped yet; completeStart will dispatch the stop or dispose when start
      // finishes, and the close timer forces disposal if it never does.
      CloseDecision.WAIT_FOR_START -> scheduleCloseTimeout(session)
      CloseDecision.ALREADY_CLOSING_OR_CLOSED -> Unit
    }
  }

  private fun beginClosing(
    session: Session,
    notifyClosed: (MiniAppSurfaceHostView?) -> Unit = { liveOwner ->
      liveOwner?.onSessionClosed(session.appId, session.surface)
    },
  ) {
    // A null transaction means the Session is already closing, so notifications and disposal are
    // not repeated.
    val transaction =
      synchronized(this) {
        publishClosingLocked(session)
      } ?: return
    // Pending host calls are rejected with SESSION_CLOSED before the view is detached, so none is
    // left waiting for its own timeout.
    rejectPendingHostMethods(session)
    executeClosingTransaction(transaction, notifyClosed)
  }

  private fun executeClosingTransaction(
    transaction: ClosingTransaction,
    notifyClosed: (MiniAppSurfaceHostView?) -> Unit = { liveOwner ->
      liveOwner?.onSessionClosed(transaction.session.appId, transaction.session.surface)
    },
  ) {
    // The view is detached before the owner hears of the close, and the Surface is stopped only
    // afterwards.
    detachNativeView(transaction.session)
    notifyClosed(transaction.owner)
    closeSession(transaction.session)
  }

  /**
   * Caller holds the lock. Moves the Session from sessions to closingSessions and clears its
   * owner, so snapshots show it detached; a Session that was already dropped from sessions is
   * still published.
   */
  private fun publishClosingLocked(session: Session): ClosingTransaction? {
    if (closingSessions[session.appId] === session) {
      return null
    }
    if (sessions[session.appId] === session) {
      sessions.remove(session.appId)
    }
    // Only one closing Session per appId is allowed; check throws if a different one is already
    // there.
    check(closingSessions[session.appId] == null || closingSessions[session.appId] === session) {
      "A different Session is already closing for appId '${session.appId}'"
    }
    closingSessions[session.appId] = session
    return ClosingTransaction(session, session.owner?.get()).also {
      session.owner = null
    }
  }

  private fun detachNativeView(session: Session) {
    (session.mountView.parent as? ViewGroup)?.removeView(session.mountView)
  }

  /**
   * For Surfaces that were never published as a Session: failures are only logged, and detach runs
   * later on the main thread.
   */
  private fun disposeUntrackedSurface(surface: ReactSurfaceImpl) {
    runCatching {
      surface.clear()
    }.onFailure { error ->
      Log.e("TorbeTraRuntime", "Unable to clear untracked mini-app Surface", error)
    }
    mainHandler.post {
      runCatching {
        surface.detach()
      }.onFailure { error ->
        Log.e("TorbeTraRuntime", "Unable to detach untracked mini-app Surface", error)
      }
    }
  }

  // Runs at most once per Session: removes the MountView, clears the Surface, then detaches it on the main thread.
  private fun disposeWithoutStop(session: Session, error: Throwable? = null) {
    // The one-shot flag and the close timer cancellation are handled under the lock, so the first
    // caller wins and later callers return.
    val shouldDispose =
      synchronized(this) {
        if (session.disposalStarted) {
          false
        } else {
          session.disposalStarted = true
          cancelCloseTimeout(session)
          true
        }
      }
    if (!shouldDispose) {
      return
    }
    detachNativeView(session)
    // clear() runs right away; detach and the bookkeeping follow in a posted main-thread task.
    session.surface.clear()
    mainHandler.post {
      session.surface.detach()
      session.lifecycle.completeDispose()
      synchronized(this) {
        // Identity check, so a newer closing Session for the same appId is not removed.
        if (closingSessions[session.appId] === session) {
          closingSessions.remove(session.appId)
        }
        // Disposing the last closing Session may lift the transition barrier and unpin the
        // identity.
        maybeFinishRuntimeTransitionLocked()
      }
      // A rollback waiting for an idle Runtime gets a chance after every disposal.
      maybeCompleteFailedArtifactRollback()
      // Close callbacks run last, after the tables are updated, and receive any stop or timeout
      // error.
      session.closeCompletion.complete(error)
    }
  }

  /**
   * Disposal follows whether stop succeeds, fails or throws; the stop error is passed on to the
   * close callbacks.
   */
  private fun stopThenDispose(session: Session) {
    detachNativeView(session)
    runCatching {
      session.surface.stop()
    }.onSuccess { task ->
      observeTask(task) { error ->
        error?.let {
          Log.e("TorbeTraRuntime", "Unable to stop mini app surface: ${session.appId}", it)
        }
        disposeWithoutStop(session, error)
      }
    }.onFailure { error ->
      Log.e("TorbeTraRuntime", "Unable to stop mini app surface: ${session.appId}", error)
      disposeWithoutStop(session, error)
    }
  }

  @Synchronized
  private fun scheduleStartTimeout(session: Session) {
    cancelStartTimeout(session)
    val timeout = Runnable { handleStartTimeout(session) }
    session.startTimeout = timeout
    mainHandler.postDelayed(timeout, STARTUP_TIMEOUT_MS)
  }

  @Synchronized
  private fun cancelStartTimeout(session: Session) {
    session.startTimeout?.let(mainHandler::removeCallbacks)
    session.startTimeout = null
  }

  /**
   * Runs on the main thread after STARTUP_TIMEOUT_MS. It does nothing if the Session was replaced,
   * already showed content or is already closing.
   */
  private fun handleStartTimeout(session: Session) {
    val timeoutError =
      miniAppContainerException(
        MiniAppContainerErrorCode.START_TIMEOUT,
        "Mini app did not render native content within ${STARTUP_TIMEOUT_MS}ms: ${session.appId}",
      )
    val shouldClose =
      synchronized(this) {
        if (
          sessions[session.appId] !== session ||
          session.lifecycle.hasContentAppeared ||
          session.lifecycle.runtimeState == SurfaceRuntimeState.CLOSING ||
          session.lifecycle.runtimeState == SurfaceRuntimeState.CLOSED
        ) {
          false
        } else {
          session.startTimeout = null
          session.lastErrorCode = MiniAppContainerErrorCode.START_TIMEOUT.wireValue
          session.lastErrorMessage = timeoutError.message
          true
        }
      }
    if (!shouldClose) {
      return
    }
    // A rollback is scheduled for a mini app that never rendered, then the Session closes with
    // START_TIMEOUT reported to the owner.
    applicationContext?.let { MiniAppArtifactStore.scheduleFailureRollback(it, session.appId) }
    beginClosing(session) { liveOwner ->
      liveOwner?.onRuntimeBusinessError(
        targetAppId = session.appId,
        code = MiniAppContainerErrorCode.START_TIMEOUT.wireValue,
        message = timeoutError.message.orEmpty(),
      )
    }
  }

  @Synchronized
  private fun scheduleCloseTimeout(session: Session) {
    cancelCloseTimeout(session)
    val timeout = Runnable {
      val error = IllegalStateException("Mini app close timed out after ${CLOSE_TIMEOUT_MS}ms: ${session.appId}")
      session.lastErrorCode = MiniAppContainerErrorCode.CLOSE_TIMEOUT.wireValue
      session.lastErrorMessage = error.message
      disposeWithoutStop(session, error)
    }
    session.closeTimeout = timeout
    mainHandler.postDelayed(timeout, CLOSE_TIMEOUT_MS)
  }

  // Starts closing the selected background Sessions and returns the selected app IDs.
  fun evictBackground(limit: Int): List<String> {
    // Only Sessions without a live owner that have started are offered to the policy; the selected
    // ones are published as closing in the same critical section.
    val (selectedAppIds, transactions) = synchronized(this) {
      val candidates = sessions.values
        .filter { session ->
          session.owner?.get() == null && session.lifecycle.runtimeState == SurfaceRuntimeState.STARTED
        }
        .map { session ->
          BackgroundEvictionCandidate(
            appId = session.appId,
            createdAtMs = session.createdAtMs,
            lastBackgroundAtMs = session.lastBackgroundAtMs,
          )
        }
      val selected = BackgroundEvictionPolicy.select(candidates, limit)
      selected to selected.mapNotNull { appId ->
        val session = sessions[appId] ?: return@mapNotNull null
        publishClosingLocked(session)
      }
    }
    // Views are detached and Surfaces stopped outside the lock.
    transactions.forEach { transaction ->
      executeClosingTransaction(transaction)
    }
    return selectedAppIds
  }

  @Synchronized
  private fun cancelCloseTimeout(session: Session) {
    session.closeTimeout?.let(mainHandler::removeCallbacks)
    session.closeTimeout = null
  }

  @Synchronized
  fun activeAppIds(): List<String> = sessions.keys.toList()

  @Synchronized
  fun navigationState(appId: String): NavigationState? =
    sessions[appId]?.let {
      NavigationState(
        appId = it.appId,
        title = it.navigationTitle,
        canGoBack = it.navigationCanGoBack,
      )
    }

  /**
   * Ignored when the sessionId is stale, so a report from a replaced Session does not overwrite
   * the current state; the owner is notified outside the lock.
   */
  fun reportNavigationState(appId: String, sessionId: String, title: String, canGoBack: Boolean) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { reportNavigationState(appId, sessionId, title, canGoBack) }
      return
    }
    val notification =
      synchronized(this) {
        val session = sessions[appId] ?: return@synchronized null
        if (session.sessionId != sessionId) {
          return@synchronized null
        }
        session.navigationTitle = title.trim()
        session.navigationCanGoBack = canGoBack
        Pair(
          session.owner?.get(),
          NavigationState(
            appId = appId,
            title = session.navigationTitle,
            canGoBack = canGoBack,
          ),
        )
      } ?: return
    notification.first?.onNavigationStateChanged(notification.second)
  }

  fun reportHostRequest(appId: String, sessionId: String, request: HostRequest) {
    // Re-posted to the main thread; dropped when the Session, sessionId or live owner does not
    // match.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { reportHostRequest(appId, sessionId, request) }
      return
    }
    val owner =
      synchronized(this) {
        sessions[appId]?.takeIf { it.sessionId == sessionId }?.owner?.get()
      } ?: return
    owner.onHostRequest(appId, request)
  }

  /**
   * Checks run in a fixed order, and each failure rejects the promise with its own code: unknown
   * method, no Session, stale sessionId, capability not granted, oversized payload, no owner.
   */
  fun invokeHostMethod(
    appId: String,
    sessionId: String,
    method: String,
    payloadJson: String,
    promise: Promise,
  ) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { invokeHostMethod(appId, sessionId, method, payloadJson, promise) }
      return
    }
    val descriptor = MiniAppHostMethodRegistry.descriptor(method)
    if (descriptor == null) {
      promise.reject("INVALID_ARGUMENT", "Unknown mini-app host method '$method'")
      return
    }
    val session = synchronized(this) { sessions[appId] }
    if (session == null) {
      promise.reject("SESSION_CLOSED", "No active mini-app Session for '$appId'")
      return
    }
    if (session.sessionId != sessionId) {
      promise.reject("SESSION_CLOSED", "Mini-app Session changed before host method execution: '$appId'")
      return
    }
    if (descriptor.capability !in session.grantedCapabilities) {
      promise.reject("CAPABILITY_NOT_GRANTED", "Capability '${descriptor.capability}' was not declared by '$appId'")
      return
    }
    // The limit counts UTF-8 bytes, not characters: "é" counts as 2.
    if (payloadJson.toByteArray(Charsets.UTF_8).size > descriptor.maxRequestBytes) {
      promise.reject(
        "INVALID_ARGUMENT",
        "Host method request exceeds ${descriptor.maxRequestBytes} bytes",
      )
      return
    }
    val owner = session.owner?.get() ?: run {
      promise.reject("CAPABILITY_UNAVAILABLE", "No visible Host owner is available for '$appId'")
      return
    }
    val requestId = UUID.randomUUID().toString()
    // lateinit lets the Runnable refer to itself in the identity check above.
    lateinit var timeout: Runnable
    timeout =
      Runnable {
        val pending = session.pendingHostMethods[requestId]
        if (pending?.timeout === timeout) {
          session.pendingHostMethods.remove(requestId)
          pending.promise.reject(
            "TIMEOUT",
            "Host method '$method' timed out after ${descriptor.timeoutMs}ms",
          )
        }
      }
    val pending =
      PendingHostMethod(
        requestId = requestId,
        sessionId = sessionId,
        descriptor = descriptor,
        promise = promise,
        timeout = timeout,
      )
    session.pendingHostMethods[requestId] = pending
    // The timer is armed before the handler is called, so a handler that never answers still
    // settles the promise.
    mainHandler.postDelayed(timeout, descriptor.timeoutMs.toLong())
    // A false return undoes the registration and timer before the promise is rejected, so it is
    // settled once.
    if (!owner.onHostMethodRequest(appId, requestId, method, payloadJson)) {
      session.pendingHostMethods.remove(requestId)
      mainHandler.removeCallbacks(timeout)
      promise.reject("CAPABILITY_UNAVAILABLE", "Host method handler is unavailable for '$appId'")
    }
  }

  fun completeHostMethod(
    appId: String,
    requestId: String,
    success: Boolean,
    payloadJson: String,
    errorCode: String,
    errorMessage: String,
    completion: (Boolean) -> Unit,
  ) {
    // Re-posted to the main thread, where pendingHostMethods is also read and changed by
    // invokeHostMethod and the timers.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post {
        completeHostMethod(
          appId,
          requestId,
          success,
          payloadJson,
          errorCode,
          errorMessage,
          completion,
        )
      }
      return
    }
    val session = synchronized(this) { sessions[appId] }
    // Removing the entry first makes each request complete at most once; a late answer after a
    // timeout finds nothing and gets completion(false).
    val pending = session?.pendingHostMethods?.remove(requestId)
    if (
      session == null ||
      pending == null ||
      !HostMethodSessionPolicy.acceptsCompletion(
        pendingAppId = session.appId,
        pendingSessionId = pending.sessionId,
        pendingRequestId = pending.requestId,
        responseAppId = appId,
        currentSessionId = session.sessionId,
        responseRequestId = requestId,
      )
    ) {
      completion(false)
      return
    }
    mainHandler.removeCallbacks(pending.timeout)
    if (success) {
      // An oversized response rejects the caller's promise, but completion(true) still reports
      // that the request was consumed.
      if (payloadJson.toByteArray(Charsets.UTF_8).size > pending.descriptor.maxResponseBytes) {
        pending.promise.reject(
          "NATIVE_FAILURE",
          "Host method response exceeds ${pending.descriptor.maxResponseBytes} bytes",
        )
      } else {
        pending.promise.resolve(payloadJson)
      }
    } else {
      val normalizedErrorCode =
        errorCode.takeIf { it in pending.descriptor.errorCodes } ?: "NATIVE_FAILURE"
      pending.promise.reject(normalizedErrorCode, errorMessage.ifBlank { "Host method failed" })
    }
    completion(true)
  }

  private fun rejectPendingHostMethods(session: Session) {
    // The map is copied and cleared before rejecting, so callbacks that run during reject see no
    // pending entries.
    val pending = session.pendingHostMethods.values.toList()
    session.pendingHostMethods.clear()
    pending.forEach { method ->
      mainHandler.removeCallbacks(method.timeout)
      method.promise.reject(
        "SESSION_CLOSED",
        "Mini-app Session closed before host method completion: '${session.appId}'",
      )
    }
  }

  fun requestNavigationBack(appId: String): Boolean {
    // Returns false without calling into JS unless the last report from the mini app said it can
    // go back.
    val session =
      synchronized(this) {
        sessions[appId]?.takeIf { it.navigationCanGoBack }
      } ?: return false
    return MiniAppRuntimeSignalsModule.requestNavigationBack(appId, session.sessionId)
  }

  @Synchronized
  fun canInitializeArtifactStore(): Boolean =
    sessions.isEmpty() &&
      closingSessions.isEmpty() &&
      sessionReservations.isEmpty() &&
      reactHost == null &&
      configuredRuntimeIdentity == null &&
      destroyingHost == null &&
      !runtimeTransitionInProgress

  @Synchronized
  fun isArtifactVersionPinnedInCurrentRuntime(appId: String): Boolean =
    loadedAppIds.contains(appId)

  // Destroys the shared ReactHost only when no Session is active, closing or reserved.
  fun resetRuntimeIfIdle(completion: (Boolean) -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { resetRuntimeIfIdle(completion) }
      return
    }
    // busy is set inside the lock and read after it; the completion runs only after the lock is
    // released.
    var busy = false
    val hostToDestroy =
      synchronized(this) {
        if (
          sessions.isNotEmpty() ||
          closingSessions.isNotEmpty() ||
          sessionReservations.isNotEmpty() ||
          destroyingHost != null ||
          runtimeTransitionInProgress
        ) {
          busy = true
          null
        } else {
          // With a host, the barrier is raised so acquire rejects until recovery; with none, the
          // pinned app IDs are dropped and the call succeeds at once.
          reactHost?.also { host ->
            reactHost = null
            destroyingHost = host
            runtimeTransitionInProgress = true
          } ?: run {
            loadedAppIds.clear()
            null
          }
        }
      }
    if (busy) {
      completion(false)
      return
    }
    if (hostToDestroy == null) {
      completion(true)
      return
    }
    runCatching {
      // A successful destroy call reports true even if the destroy task later faults; only a
      // synchronous throw reports false.
      hostToDestroy.destroy("activate staged mini-app artifact", null)
    }.onSuccess { task ->
      observeTask(task) {
        completeRuntimeRecovery(hostToDestroy)
        completion(true)
      }
    }.onFailure {
      completeRuntimeRecovery(hostToDestroy)
      completion(false)
    }
  }

  @Synchronized
  // Exposes only safe Runtime metadata: no Surface tags, ReactHost, JS details, or native stacks.
  fun sessionSnapshots(): List<Map<String, Any?>> {
    // Closing Sessions are included, so the snapshot shows them until they are disposed.
    val sessionsToExpose = (sessions.values + closingSessions.values).distinct()
    if (sessionsToExpose.isEmpty()) {
      return emptyList()
    }
    // Any listed Session implies a pinned identity; checkNotNull throws otherwise.
    val runtimeIdentity =
      checkNotNull(configuredRuntimeIdentity) {
        "Active sessions require a configured Runtime identity"
      }
    return sessionsToExpose.map { session ->
      val hasAttachedView = session.owner?.get() != null
      val state =
        when (session.lifecycle.runtimeState) {
          SurfaceRuntimeState.CREATED -> "created"
          SurfaceRuntimeState.STARTING -> "starting"
          // A started Session is foreground while a view holds it and background otherwise; isWarm
          // marks exactly the background case.
          SurfaceRuntimeState.STARTED -> if (hasAttachedView) {
            "foreground"
          } else {
            "background"
          }
          SurfaceRuntimeState.CLOSING -> "closing"
          SurfaceRuntimeState.CLOSED -> "closed"
        }
      val isWarm = state == "background"
      mutableMapOf<String, Any?>(
        "appId" to session.appId,
        "framework" to "react-native",
        "state" to state,
        "runtimeBundleName" to runtimeIdentity.bundleName,
        "runtimeProtocolVersion" to runtimeIdentity.protocolVersion,
        "runtimeAbi" to runtimeIdentity.runtimeAbi,
        "buildId" to runtimeIdentity.buildId,
        "createdAtMs" to session.createdAtMs.toDouble(),
        "hasAttachedView" to hasAttachedView,
        "isWarm" to isWarm,
      ).apply {
        session.lastForegroundAtMs?.let { put("lastForegroundAtMs", it.toDouble()) }
        session.lastBackgroundAtMs?.let { put("lastBackgroundAtMs", it.toDouble()) }
        session.readyAtMs?.let {
          put("readyAtMs", it.toDouble())
          // Durations are measured from creation on the wall clock and clamped at 0, so a clock
          // step backwards cannot yield a negative duration.
          put(
            "readyDurationMs",
            (it - session.createdAtMs).coerceAtLeast(0).toDouble(),
          )
        }
        session.firstFrameAtMs?.let {
          put("firstFrameAtMs", it.toDouble())
          put(
            "firstFrameDurationMs",
            (it - session.createdAtMs).coerceAtLeast(0).toDouble(),
          )
        }
        session.lastErrorCode?.let { code ->
          put(
            "lastError",
            mapOf(
              "code" to code,
              "message" to normalizeErrorMessage(
                session.lastErrorMessage,
                "React Native mini app failed",
              ),
              "framework" to "react-native",
              "appId" to session.appId,
              "recoverable" to MiniAppContainerErrorCode.isRecoverable(code),
            ),
          )
        }
      }
    }
  }

  /**
   * Captured under the lock so the owner callback can run after the lock is released.
   */
  private data class BusinessNotification(
    val appId: String,
    val sessionId: String,
    val surface: ReactSurfaceImpl,
    val owner: MiniAppSurfaceHostView?,
    val timestampMs: Long,
  )

  fun synchronizeHostLifecycle(state: LifecycleState, activity: Activity?) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { synchronizeHostLifecycle(state, activity) }
      return
    }
    /**
     * The phase is recorded even without a host; host() later replays the matching action, and
     * applyHostLifecycle returns early when host is null.
     */
    val (action, host, hostActivity) = synchronized(this) {
      val phase =
        when (state) {
          LifecycleState.BEFORE_CREATE -> HostLifecyclePhase.BEFORE_CREATE
          LifecycleState.BEFORE_RESUME -> HostLifecyclePhase.BEFORE_RESUME
          LifecycleState.RESUMED -> HostLifecyclePhase.RESUMED
        }
      if (activity != null) {
        currentActivity = WeakReference(activity)
      }
      val lifecycleAction = hostLifecycle.synchronize(phase)
      Triple(lifecycleAction, reactHost, activity ?: currentActivity?.get())
    }
    applyHostLifecycle(action, host, hostActivity)
  }

  /**
   * Raises the barrier at once from a background thread, so acquire rejects before the posted
   * teardown runs.
   */
  private fun beginHostDestroyBarrier(activity: Activity?) = synchronized(this) {
    runtimeTransitionInProgress = true
    if (activity != null) {
      currentActivity = WeakReference(activity)
    }
  }

  /**
   * Called only on the main thread. Every open Session is published as closing, the host is
   * dropped into destroyingHost, and the barrier lifts right away only when there was neither host
   * nor Session.
   */
  private fun destroyHostOnMainThread(activity: Activity?) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw IllegalStateException("Mini-app host teardown must run on the main thread")
    }
    val shutdown = synchronized(this) {
      runtimeTransitionInProgress = true
      if (activity != null) {
        currentActivity = WeakReference(activity)
      }
      val host = reactHost
      val lifecycleAction = hostLifecycle.synchronize(HostLifecyclePhase.BEFORE_CREATE)
      val closingTransactions =
        sessions.values.toList()
          .mapNotNull { publishClosingLocked(it) }
      currentActivity = null
      reactHost = null
      host?.let { destroyingHost = it }
      maybeFinishRuntimeTransitionLocked()
      HostDestroyPlan(
        host = host,
        lifecycleAction = lifecycleAction,
        closingTransactions = closingTransactions,
      )
    }
    // The destroy lifecycle goes to the old host first, then each Session's view is detached and
    // its Surface closed, and only then is the host destroyed.
    applyHostLifecycle(shutdown.lifecycleAction, shutdown.host, activity)
    shutdown.closingTransactions.forEach { transaction ->
      executeClosingTransaction(transaction)
    }
    val host = shutdown.host ?: return
    runCatching {
      host.destroy("host React context destroyed", null)
    }.onSuccess { task ->
      observeTask(task) { completeRuntimeRecovery(host) }
      // Recovery finishes either on task completion or after RUNTIME_RECOVERY_TIMEOUT_MS;
      // whichever runs second finds destroyingHost changed and returns.
      mainHandler.postDelayed({ completeRuntimeRecovery(host) }, RUNTIME_RECOVERY_TIMEOUT_MS)
    }.onFailure { error ->
      Log.e("TorbeTraRuntime", "Unable to begin mini-app Runtime shutdown", error)
      completeRuntimeRecovery(host)
    }
  }

  fun onHostResume(activity: Activity?) =
    synchronizeHostLifecycle(LifecycleState.RESUMED, activity)

  /**
   * Pause maps to BEFORE_RESUME, the same phase React uses for a paused host.
   */
  fun onHostPause(activity: Activity?) =
    synchronizeHostLifecycle(LifecycleState.BEFORE_RESUME, activity)

  /**
   * Off the main thread the barrier goes up immediately and the teardown is posted.
   */
  fun onHostDestroy(activity: Activity?) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      beginHostDestroyBarrier(activity)
      mainHandler.post { destroyHostOnMainThread(activity) }
      return
    }
    destroyHostOnMainThread(activity)
  }

  private fun host(context: Context, bundleName: String): ReactHost {
    // Fast path: an existing host is returned without building anything.
    synchronized(this) { reactHost }?.let { return it }

    val appContext = context.applicationContext
    val componentsRegistry = ComponentFactory().also {
      DefaultComponentsRegistry.register(it)
    }
    val bundleLoader =
      JSBundleLoader.createAssetLoader(
        appContext,
        "assets://$bundleName.bundle",
        true,
      )
    // Packages are concatenated in a fixed order: the core package, the ScriptManagerPackage
    // instance, then the runtime and turbo module packages.
    val packages =
      listOf(
        MainReactPackage(),
        createRepackPackage(),
      ) + MiniAppNativeDependencies.createRuntimePackages() +
        MiniAppRuntimeTurboModules.createPackages(appContext)
    val hostDelegate =
      DefaultReactHostDelegate(
        jsMainModulePath = "src/runtime-entry",
        jsBundleLoader = bundleLoader,
        reactPackages = packages,
        jsRuntimeFactory = HermesInstance(),
        exceptionHandler = ::handleRuntimeFatalException,
        turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder(),
      )
    val newHost =
      ReactHostImpl(
        appContext,
        hostDelegate,
        componentsRegistry,
        false,
        false,
      )
    // The host is built outside the lock, then published only if the pinned identity names this
    // bundle and no host appeared meanwhile; otherwise an exception propagates, which acquire
    // turns into START_FAILED.
    val (replayAction, replayActivity) = synchronized(this) {
      val configuredIdentity = configuredRuntimeIdentity
      if (configuredIdentity?.bundleName != bundleName) {
        throw IllegalStateException("ReactHost requires the configured Runtime identity")
      }
      check(reactHost == null) {
        "ReactHost creation must be serialized on the main thread"
      }
      reactHost = newHost
      hostLifecycle.replayAction() to currentActivity?.get()
    }
    Log.i(
      "TorbeTraRuntime",
      "Created shared ReactHost; runtimeBundle=$bundleName lifecycleReplay=$replayAction",
    )
    // The host receives the lifecycle action that matches the phase recorded before it existed.
    applyHostLifecycle(replayAction, newHost, replayActivity)
    return newHost
  }

  private fun createRepackPackage(): ReactPackage {
    return ScriptManagerPackage::class.java.getDeclaredConstructor().newInstance()
  }

  internal fun handleRuntimeFatalException(error: Exception) {
    // Ignored while a transition is already running or when no host exists, so a burst of errors
    // tears down one host once.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { handleRuntimeFatalException(error) }
      return
    }
    val failure =
      synchronized(this) {
        if (runtimeTransitionInProgress || destroyingHost != null) {
          return
        }
        val host = reactHost ?: return
        runtimeTransitionInProgress = true
        destroyingHost = host
        reactHost = null
        // Each fatal error is recorded with the circuit breaker, which may reject acquisitions for
        // a while.
        val circuitOpenUntil =
          runtimeCircuitBreaker.recordFailure(SystemClock.elapsedRealtime())
        val sessionsToClose = (sessions.values + closingSessions.values).distinct()
        // Every Session, live or closing, is moved into closingSessions, so the barrier stays up
        // until each one is disposed.
        sessions.clear()
        closingSessions.clear()
        sessionsToClose.forEach { session ->
          closingSessions[session.appId] = session
        }
        Triple(host, sessionsToClose, circuitOpenUntil)
      }
    val host = failure.first
    val sessionsToClose = failure.second
    val message = normalizeErrorMessage(error.message, "The shared React Native Runtime failed")
    Log.e(
      "TorbeTraRuntime",
      "Shared Runtime fatal error; sessions=${sessionsToClose.map { it.appId }} circuitOpenUntil=${failure.third}",
      error,
    )
    // Each Session is marked RENDER_FAILED, its owner gets the fatal error, and its Surface is
    // disposed directly without stop.
    sessionsToClose.forEach { session ->
      session.lastErrorCode = MiniAppContainerErrorCode.RENDER_FAILED.wireValue
      session.lastErrorMessage = message
      val owner = session.owner?.get()
      session.owner = null
      owner?.onRuntimeFatalError(session.appId, message)
      cancelStartTimeout(session)
      session.lifecycle.requestClose()
      disposeWithoutStop(session)
    }
    runCatching {
      host.destroy("mini-app Runtime fatal error", error)
    }.onSuccess { task ->
      observeTask(task) { destroyError ->
        destroyError?.let {
          Log.e("TorbeTraRuntime", "Unable to destroy failed mini-app Runtime", it)
        }
        completeRuntimeRecovery(host)
      }
      // The same dual completion as host teardown: task completion or the recovery timer,
      // whichever comes first.
      mainHandler.postDelayed({ completeRuntimeRecovery(host) }, RUNTIME_RECOVERY_TIMEOUT_MS)
    }.onFailure { destroyError ->
      Log.e("TorbeTraRuntime", "Unable to begin failed Runtime destruction", destroyError)
      completeRuntimeRecovery(host)
    }
  }

  private fun completeRuntimeRecovery(host: ReactHost) {
    // Re-posted to the main thread, where the tables are changed after disposal.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { completeRuntimeRecovery(host) }
      return
    }
    val didRecover = synchronized(this) {
      // Only the host recorded in destroyingHost is finished; repeated calls for it return here.
      if (destroyingHost !== host) {
        return
      }
      // Invalidation failure is logged, and recovery continues anyway.
      runCatching { host.invalidate() }
        .onFailure { error ->
          Log.e("TorbeTraRuntime", "Unable to invalidate failed mini-app Runtime", error)
        }
      destroyingHost = null
      // The new host will load artifacts anew, so no appId stays pinned to the old one.
      loadedAppIds.clear()
      maybeFinishRuntimeTransitionLocked()
      true
    }
    if (didRecover) {
      // Runs outside the lock because it may start resetRuntimeIfIdle.
      maybeCompleteFailedArtifactRollback()
    }
  }

  /**
   * The barrier against acquire lifts only after the old host is gone and every closing Session
   * has been disposed. Both paths therefore call this after their own cleanup. With no host,
   * Session or reservation left, the Runtime identity is unpinned too.
   */
  private fun maybeFinishRuntimeTransitionLocked() {
    if (destroyingHost == null && closingSessions.isEmpty()) {
      runtimeTransitionInProgress = false
      if (reactHost == null && sessions.isEmpty() && sessionReservations.isEmpty()) {
        configuredRuntimeIdentity = null
      }
    }
  }

  private fun applyHostLifecycle(
    action: HostLifecycleAction,
    host: ReactHost?,
    activity: Activity?,
  ) {
    val liveHost = host ?: return
    when (action) {
      HostLifecycleAction.NONE -> Unit
      // Each action falls back to the remembered activity when none was passed in.
      HostLifecycleAction.RESUME -> liveHost.onHostResume(activity ?: currentActivity?.get())
      HostLifecycleAction.PAUSE -> liveHost.onHostPause(activity ?: currentActivity?.get())
      HostLifecycleAction.DESTROY -> liveHost.onHostDestroy(activity ?: currentActivity?.get())
    }
  }

  @Synchronized
  fun authorizeCapability(appId: String, capability: String): CapabilityAuthorization {
    val session = sessions[appId] ?: return CapabilityAuthorization.SessionClosed
    return if (capability in session.grantedCapabilities) {
      CapabilityAuthorization.Granted(session.sessionId)
    } else {
      CapabilityAuthorization.NotGranted
    }
  }

  @Synchronized
  fun activeGenerationToken(appId: String): String? = sessions[appId]?.sessionId

  fun reportBusinessChunkLoaded(appId: String, sessionId: String) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { reportBusinessChunkLoaded(appId, sessionId) }
      return
    }
    val notification =
      synchronized(this) {
        val session = sessions[appId] ?: return@synchronized null
        // The policy filters stale sessionIds and repeated signals using the timestamps as flags.
        if (
          !BusinessSignalPolicy.shouldApply(
            activeSessionId = session.sessionId,
            reportedSessionId = sessionId,
            signal = BusinessSignal.CHUNK_LOADED,
            currentChunkLoadedEmitted = session.readyAtMs != null,
            currentFirstFrameShown = session.firstFrameAtMs != null,
          )
        ) {
          return@synchronized null
        }
        val loadedTimestampMs = System.currentTimeMillis()
        // From here on, the artifact for this appId counts as loaded in the current host.
        loadedAppIds.add(appId)
        session.readyAtMs = loadedTimestampMs
        BusinessNotification(
          appId = appId,
          sessionId = sessionId,
          surface = session.surface,
          owner = session.owner?.get(),
          timestampMs = loadedTimestampMs,
        )
      } ?: return
    notification.owner?.onSurfaceReady(
      notification.appId,
      notification.sessionId,
      notification.surface,
      notification.timestampMs,
    )
  }

  fun reportBusinessFirstFrame(appId: String, sessionId: String) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { reportBusinessFirstFrame(appId, sessionId) }
      return
    }
    val notification =
      synchronized(this) {
        val session = sessions[appId] ?: return@synchronized null
        // contentAppeared() is consulted only after the policy accepts, because || short-circuits.
        if (
          !BusinessSignalPolicy.shouldApply(
            activeSessionId = session.sessionId,
            reportedSessionId = sessionId,
            signal = BusinessSignal.FIRST_FRAME,
            currentChunkLoadedEmitted = session.readyAtMs != null,
            currentFirstFrameShown = session.firstFrameAtMs != null,
          ) || !session.lifecycle.contentAppeared()
        ) {
          return@synchronized null
        }
        // The first frame marks the artifact healthy and cancels the startup timer, which makes it
        // the success condition for a start.
        applicationContext?.let { context ->
          MiniAppArtifactStore.markHealthy(context, appId)
        }
        cancelStartTimeout(session)
        val firstFrameTimestampMs = System.currentTimeMillis()
        session.firstFrameAtMs = firstFrameTimestampMs
        BusinessNotification(
          appId = session.appId,
          sessionId = session.sessionId,
          surface = session.surface,
          owner = session.owner?.get(),
          timestampMs = firstFrameTimestampMs,
        )
      } ?: return
    Log.i(
      "TorbeTraRuntime",
      "Business first frame: appId=${notification.appId} sessionId=${notification.sessionId}",
    )
    notification.owner?.onSurfaceContentAppeared(
      notification.appId,
      notification.sessionId,
      notification.surface,
      notification.timestampMs,
    )
  }

  fun reportBusinessFailure(
    appId: String,
    sessionId: String,
    code: String,
    message: String,
  ) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { reportBusinessFailure(appId, sessionId, code, message) }
      return
    }
    // Code and message are normalized before the lock is taken; a blank message becomes the
    // fallback text.
    val normalizedErrorCode =
      BusinessSignalPolicy.normalizeFailureCode(code)
    val errorMessage =
      normalizeErrorMessage(message, "React Native mini app failed")
    val session =
      synchronized(this) {
        sessions[appId]?.takeIf {
          BusinessSignalPolicy.shouldApply(
            activeSessionId = it.sessionId,
            reportedSessionId = sessionId,
            signal = BusinessSignal.FAILED,
            currentChunkLoadedEmitted = it.readyAtMs != null,
            currentFirstFrameShown = it.firstFrameAtMs != null,
          )
        }?.also {
          cancelStartTimeout(it)
          it.lastErrorCode = normalizedErrorCode
          it.lastErrorMessage = errorMessage
        }
      } ?: return
    // A rollback is scheduled before the close begins, so the next idle reset can complete it.
    applicationContext?.let { MiniAppArtifactStore.scheduleFailureRollback(it, appId) }
    beginClosing(session) { liveOwner ->
      liveOwner?.onRuntimeBusinessError(appId, normalizedErrorCode, errorMessage)
    }
  }

  /**
   * Called after each disposal and each recovery; while the Runtime is busy the reset reports
   * false and nothing changes until the next call.
   */
  private fun maybeCompleteFailedArtifactRollback() {
    val context = applicationContext ?: return
    if (!MiniAppArtifactStore.hasPendingRollback(context)) {
      return
    }
    resetRuntimeIfIdle { reset ->
      if (reset) {
        MiniAppArtifactStore.completeRuntimeReset(context)
      }
    }
  }

  private fun observeTask(task: TaskInterface, completion: (Throwable?) -> Unit) {
    taskWaitExecutor.execute {
      var interrupted = false
      // Waits until the task completes, swallowing interrupts but restoring the flag afterwards.
      while (!task.isCompleted) {
        try {
          task.waitForCompletion()
        } catch (_: InterruptedException) {
          interrupted = true
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt()
      }
      val error =
        when {
          // Cancellation takes precedence over a fault; a fault without an error object gets a
          // generic IllegalStateException.
          task.isCancelled -> CancellationException("React Surface task was cancelled")
          task.isFaulted -> task.error ?: IllegalStateException("React Surface task failed")
          else -> null
        }
      // The completion always runs on the main thread, never on a waiter thread.
      mainHandler.post { completion(error) }
    }
  }

  /**
   * initialRoute and initialParams are left out when null rather than written as null values.
   */
  private fun createInitialProps(
    appId: String,
    sessionId: String,
    initialRoute: String?,
    params: Bundle?,
  ): Bundle =
    Bundle().apply {
      putString("appId", appId)
      putString("sessionId", sessionId)
      initialRoute?.let { putString("initialRoute", it) }
      params?.let { putBundle("initialParams", it) }
    }

  private fun normalizeErrorMessage(message: String?, fallback: String): String =
    message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback

  /**
   * acquire accepts only this exact protocol version.
   */
  private const val RUNTIME_PROTOCOL_VERSION = 4

  /**
   * Live, closing and reserved slots all count toward this limit.
   */
  private const val MAX_ACTIVE_SESSIONS = 3

  /**
   * Time from the start request until first content before the Session is closed with
   * START_TIMEOUT.
   */
  private const val STARTUP_TIMEOUT_MS = 10_000L

  /**
   * Upper bound on waiting for a host destroy task before recovery is forced.
   */
  private const val RUNTIME_RECOVERY_TIMEOUT_MS = 5_000L

  /**
   * Upper bound on waiting for stop or start completion before disposal is forced.
   */
  private const val CLOSE_TIMEOUT_MS = 5_000L
}
