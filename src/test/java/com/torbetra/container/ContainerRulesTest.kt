/*
 * Unit-tests the container's decision objects directly, with no host or runtime. Each one takes
 * plain values or a series of events and returns an enum or a value, so each test compares inputs
 * against expected answers. The stateful objects, the circuit breaker and the state machines, are
 * driven in order, and the later steps depend on the earlier ones.
 */
package com.torbetra.container

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the container's functions rest on, each checked on its own. */
class ContainerRulesTest {
  @Test
  fun `session admission checks appId, closing, attachment and capacity in that order`() {
    // Wraps evaluate with defaults for an admissible request and a capacity of 3, so each case
    // changes only the inputs it tests.
    fun evaluate(appId: String = "a.b", sessions: Int = 0, closing: Boolean = false, attached: Boolean = false, here: Boolean = false) =
      SessionAdmissionPolicy.evaluate(appId, sessions, closing, attached, here, 3)

    // 'ab' is refused as invalid even with closing set, so the appId check comes before the
    // closing check.
    assertEquals(SessionRejectionCode.INVALID_APP_ID, (evaluate("ab", closing = true) as SessionAdmission.Reject).code)
    assertEquals(SessionRejectionCode.INVALID_APP_ID, (evaluate("a b") as SessionAdmission.Reject).code)
    // Closing wins over attachment: an attached-here request is refused while the container is
    // closing.
    assertEquals(SessionRejectionCode.CLOSING, (evaluate(closing = true, attached = true, here = true) as SessionAdmission.Reject).code)
    // Attached here with 3 sessions already open is reused, so capacity does not apply to a reuse.
    assertEquals(SessionAdmission.Reuse, evaluate(sessions = 3, attached = true, here = true))
    // Attached elsewhere, but not here, is refused as already attached.
    assertEquals(SessionRejectionCode.ALREADY_ATTACHED, (evaluate(attached = true) as SessionAdmission.Reject).code)
    // With 3 sessions at a limit of 3, a new session is refused; with 2, one is created.
    assertEquals(SessionRejectionCode.CAPACITY_REACHED, (evaluate(sessions = 3) as SessionAdmission.Reject).code)
    assertEquals(SessionAdmission.Create, evaluate(sessions = 2))
  }

  @Test
  fun `the circuit opens after three failures within the window and closes after the cooldown`() {
    // Failures at 0, 20000 and 60000 ms fall in one window, so the third opens the circuit and
    // returns 90000, the time it stays blocked until.
    val breaker = RuntimeCircuitBreaker()
    assertNull(breaker.recordFailure(0))
    assertNull(breaker.recordFailure(20_000))
    assertEquals(90_000L, breaker.recordFailure(60_000))
    // The end is exclusive: at 89999 it is still blocked, and at 90000 it is not.
    assertEquals(90_000L, breaker.blockedUntil(89_999))
    assertNull(breaker.blockedUntil(90_000))
    // A failure after the block ends does not reopen the circuit at once.
    assertNull(breaker.recordFailure(90_001))

    // Here the third failure comes 60001 ms after the first, just outside the window, so the
    // circuit stays closed.
    val spread = RuntimeCircuitBreaker()
    spread.recordFailure(0)
    spread.recordFailure(30_000)
    assertNull(spread.recordFailure(60_001))
  }

  @Test
  fun `a surface starts once after layout, retries after a failed start and disposes a close that came mid-start`() {
    // One machine is walked through layout before attach, a failed start, a retry, and a close
    // that arrives while the retry is in flight.
    val machine = SurfaceSessionStateMachine()
    // Layout before attach only waits; attach then lets layout trigger the start.
    assertEquals(StartRequestDecision.WAIT_FOR_LAYOUT, machine.layoutReady())
    assertTrue(machine.attach())
    assertEquals(StartRequestDecision.START, machine.layoutReady())
    // layoutReady already requested the start, so another request is ignored until it completes.
    assertEquals(StartRequestDecision.ALREADY_REQUESTED, machine.requestStart())
    // A failed start is reported and clears the request, so the next request starts again.
    assertEquals(StartCompletionDecision.REPORT_FAILURE, machine.completeStart(false))
    assertEquals(StartRequestDecision.START, machine.requestStart())
    // A close during a start waits; the start's success then turns into stop and dispose.
    assertEquals(CloseDecision.WAIT_FOR_START, machine.requestClose())
    assertEquals(StartCompletionDecision.STOP_THEN_DISPOSE, machine.completeStart(true))
    // A surface being disposed does not report its content as appeared.
    assertFalse(machine.contentAppeared())
    machine.completeDispose()
    // After dispose the machine stays closed: attach fails and starts are refused.
    assertFalse(machine.attach())
    assertEquals(StartRequestDecision.CLOSED, machine.requestStart())

    val started = SurfaceSessionStateMachine()
    started.attach()
    started.layoutReady()
    started.completeStart(true)
    // contentAppeared is true only the first time.
    assertTrue(started.contentAppeared())
    assertFalse(started.contentAppeared())
    assertEquals(CloseDecision.STOP_THEN_DISPOSE, started.requestClose())
    assertEquals(CloseDecision.ALREADY_CLOSING_OR_CLOSED, started.requestClose())
  }

  @Test
  fun `host lifecycle acts only on a change and replays the current phase`() {
    // synchronize returns an action only when the phase changes, while replayAction returns the
    // action for the current phase without changing it: NONE for BEFORE_CREATE and RESUME for
    // RESUMED.
    val machine = HostLifecycleStateMachine()
    assertEquals(HostLifecycleAction.NONE, machine.synchronize(HostLifecyclePhase.BEFORE_CREATE))
    assertEquals(HostLifecycleAction.NONE, machine.replayAction())
    assertEquals(HostLifecycleAction.RESUME, machine.synchronize(HostLifecyclePhase.RESUMED))
    assertEquals(HostLifecycleAction.NONE, machine.synchronize(HostLifecyclePhase.RESUMED))
    assertEquals(HostLifecycleAction.RESUME, machine.replayAction())
    // Going down from RESUMED, BEFORE_RESUME pauses and BEFORE_CREATE destroys.
    assertEquals(HostLifecycleAction.PAUSE, machine.synchronize(HostLifecyclePhase.BEFORE_RESUME))
    assertEquals(HostLifecycleAction.DESTROY, machine.synchronize(HostLifecyclePhase.BEFORE_CREATE))
  }

  @Test
  fun `the viewport asks for a layout when it changes and stops once two idle frames settle it`() {
    val tracker = SurfaceViewportChangeTracker()
    // Only x, width, layout and attachment vary; y is 0, height 200, and the other four values are
    // zero.
    fun update(x: Int = 0, width: Int = 100, inLayout: Boolean = false, attached: Boolean = true) =
      tracker.update(x, 0, width, 200, 0, 0, 0, 0, inLayout, attached)

    // A zero width or a detached view gives no decision.
    assertEquals(SurfaceViewportDecision.NONE, update(width = 0))
    assertEquals(SurfaceViewportDecision.NONE, update(attached = false))
    // The first real frame asks for a layout, a frame in layout waits, and the next two unchanged
    // frames end tracking.
    assertEquals(SurfaceViewportDecision.REQUEST_LAYOUT, update())
    assertEquals(SurfaceViewportDecision.NONE, update(inLayout = true))
    assertEquals(SurfaceViewportDecision.NONE, update())
    assertEquals(SurfaceViewportDecision.STOP_TRACKING, update())
    // After tracking stopped, the first frame at x 10 gives NONE and the second asks for a layout.
    assertEquals(SurfaceViewportDecision.NONE, update(x = 10))
    assertEquals(SurfaceViewportDecision.REQUEST_LAYOUT, update(x = 10))
    // A width change seen during layout is asked for on the next frame outside layout.
    assertEquals(SurfaceViewportDecision.NONE, update(x = 10, width = 120, inLayout = true))
    assertEquals(SurfaceViewportDecision.REQUEST_LAYOUT, update(x = 10, width = 120))
  }

  @Test
  fun `eviction takes the longest backgrounded first, then the oldest`() {
    // The expected order is the candidate backgrounded at 50, then the never-backgrounded one,
    // then, of the two backgrounded at 70, the one created at 30.
    val candidates = listOf(
      BackgroundEvictionCandidate("never-backgrounded", createdAtMs = 60, lastBackgroundAtMs = null),
      BackgroundEvictionCandidate("backgrounded", createdAtMs = 10, lastBackgroundAtMs = 50),
      BackgroundEvictionCandidate("tie-newer", createdAtMs = 40, lastBackgroundAtMs = 70),
      BackgroundEvictionCandidate("tie-older", createdAtMs = 30, lastBackgroundAtMs = 70),
    )
    assertEquals(listOf("backgrounded", "never-backgrounded", "tie-older"), BackgroundEvictionPolicy.select(candidates, 3))
    // A limit of 0 selects nothing.
    assertEquals(emptyList<String>(), BackgroundEvictionPolicy.select(candidates, 0))
  }

  @Test
  fun `signals apply only to the active session, and once each for ready and first frame`() {
    // Wraps shouldApply for session s1, with ready and shown as the flags already recorded for
    // that session.
    fun apply(active: String?, signal: BusinessSignal, ready: Boolean = false, shown: Boolean = false) =
      BusinessSignalPolicy.shouldApply(active, "s1", signal, ready, shown)

    // With no active session, or with another session's id, every signal is dropped.
    assertFalse(apply(null, BusinessSignal.FAILED))
    assertFalse(apply("s2", BusinessSignal.CHUNK_LOADED))
    // A repeated CHUNK_LOADED after ready, or FIRST_FRAME after shown, is dropped, while FAILED
    // still applies.
    assertFalse(apply("s1", BusinessSignal.CHUNK_LOADED, ready = true))
    assertFalse(apply("s1", BusinessSignal.FIRST_FRAME, shown = true))
    assertTrue(apply("s1", BusinessSignal.FAILED, ready = true, shown = true))
    // Failure codes in the known set pass through; others, INVALID_APP_ID here, become
    // RENDER_FAILED.
    assertEquals("START_TIMEOUT", BusinessSignalPolicy.normalizeFailureCode("START_TIMEOUT"))
    assertEquals("RENDER_FAILED", BusinessSignalPolicy.normalizeFailureCode("INVALID_APP_ID"))
    // A completion is accepted only when app, session and request all match; a different session
    // id alone refuses it.
    assertFalse(HostMethodSessionPolicy.acceptsCompletion("a", "s1", "r", "a", "s2", "r"))
    assertTrue(HostMethodSessionPolicy.acceptsCompletion("a", "s1", "r", "a", "s1", "r"))
  }

  @Test
  fun `artifact changes wait for an active session first, then for a cached module`() {
    // An active session defers before a cached module does; only with neither is the change
    // applied.
    assertEquals(ArtifactMutationDecision.DEFER_SESSION_ACTIVE, ArtifactMutationPolicy.INSTANCE.evaluate(true, true))
    assertEquals(ArtifactMutationDecision.DEFER_RUNTIME_MODULE_CACHED, ArtifactMutationPolicy.INSTANCE.evaluate(false, true))
    assertEquals(ArtifactMutationDecision.APPLY, ArtifactMutationPolicy.INSTANCE.evaluate(false, false))
    // RUNTIME_IDENTITY_CONFLICT is not recoverable, while an unknown code counts as recoverable.
    assertFalse(MiniAppContainerErrorCode.isRecoverable("RUNTIME_IDENTITY_CONFLICT"))
    assertTrue(MiniAppContainerErrorCode.isRecoverable("SOMETHING_NEW"))
  }
}
