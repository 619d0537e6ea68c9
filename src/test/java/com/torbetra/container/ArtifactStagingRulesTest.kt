/*
 * Walks one host through the artifact store's rules as a single sequence, since each step leaves
 * state that the next relies on. Every command is a script line sent through Host.line and
 * answered as a resolve or reject line. Configure installs the bundled revision 3, and revision,
 * lease and digest checks are tried against it. Revision 4 is then staged and activated, and a
 * mounted session's first frame changes what the store allows. Finally revision 5 replaces 4, 4's
 * file is damaged, and rollback and a render failure are checked against that.
 */
package com.torbetra.container

import com.torbetra.container.Fixtures.SHOP
import java.io.File
import java.net.URI
import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The artifact store's rules; its configuration is fixed for the process, hence one test. */
@RunWith(RobolectricTestRunner::class)
class ArtifactStagingRulesTest {
  @Test
  fun `staging refuses downgrades, reused revisions, bad downloads and stale leases, and rollback and failures only go to a complete last known good`() {
    val host = Host {}
    host.line(Fixtures.configure)
    fun shouldStage(artifactId: String, revision: Int) =
      host.line("TorbeTraArtifacts.shouldStage [\"$SHOP\", \"$artifactId\", \"1.4\", $revision]")
    val download = Fixtures.Download(4, "globalThis.shop = 4;\n")

    // The bundled artifact is revision 3, so revision 2 is older and is refused.
    assertEquals("reject MINIAPP_ARTIFACT_ERROR: Mini-app artifact miniAppRevision downgrade rejected", shouldStage(download.artifactId, 2))
    // Revision 3 is already held by the bundled artifact under a different id, so the same
    // revision with other content is refused.
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Mini-app artifact miniAppRevision cannot be reused for different content",
      shouldStage(download.artifactId, 3),
    )
    // The bundled artifact at its own revision answers false rather than rejecting.
    assertEquals("resolve false", shouldStage(Fixtures.bundledArtifactId, 3))
    // No prepareStaging came first, so there is no lease to verify under.
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Mini-app staging lease is missing or stale",
      host.line("TorbeTraArtifacts.verifyAndStage [${download.manifest}]"),
    )
    // The manifest carries a digest other than the text's own, so verification fails on the
    // content.
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Mini-app artifact SHA-256 mismatch",
      Fixtures.Download(4, download.text, "0".repeat(64)).stage(host),
    )
    // This lease is left open, so a second prepare for the same app is refused until abortStaging
    // clears it.
    host.line("TorbeTraArtifacts.prepareStaging [${download.manifest}]")
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: A staging operation is already active for this mini app",
      host.line("TorbeTraArtifacts.prepareStaging [${download.manifest}]"),
    )
    host.line("TorbeTraArtifacts.abortStaging [\"$SHOP\", \"${download.artifactId}\"]")
    assertTrue(download.stage(host)!!.contains("\"stagedMiniAppRevision\":4"))
    host.line("TorbeTraArtifacts.activate [\"$SHOP\"]")

    // Revision 4 is active but has not yet reported a first frame, so revision 5 may not be
    // staged.
    val next = Fixtures.Download(5, "globalThis.shop = 5;\n")
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Current remote mini-app artifact has not reached a verified first frame",
      shouldStage(next.artifactId, 5),
    )
    // Revision 5 was never staged or activated, so it cannot be a rollback target.
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Requested rollback artifact is not last-known-good",
      host.line("TorbeTraArtifacts.rollback [\"$SHOP\", \"${next.artifactId}\"]"),
    )
    // Mounting starts a session, and a rollback during that session is deferred, not applied.
    host.line("TorbeTraView.mount [${Fixtures.props()}]")
    assertTrue(
      host.line("TorbeTraArtifacts.rollback [\"$SHOP\", \"${Fixtures.bundledArtifactId}\"]")!!
        .contains("\"activationDeferred\":true,\"activationDeferredReason\":\"session-active\""),
    )
    // Once the session reports its first frame, staging revision 5 is allowed.
    host.line("TorbeTraRuntimeSignals.businessFirstFrame [\"$SHOP\", \"\$sessionId\"]")
    assertEquals("resolve true", shouldStage(next.artifactId, 5))

    // Revision 4 becomes the last known good; its file is then cut short on the device.
    val revision4 = JSONObject(host.line("TorbeTraArtifactResolver.resolveMiniAppScript [\"${Fixtures.ENTRY}\"]")!!.removePrefix("resolve "))
    // Closing every session first lets the following activation apply rather than wait for an
    // active session.
    host.line("TorbeTraContainer.closeAll []")
    next.stage(host)
    host.line("TorbeTraArtifacts.activate [\"$SHOP\"]")
    File(URI(revision4.getString("url"))).writeText("globalThis")
    assertEquals(
      "reject MINIAPP_ARTIFACT_ERROR: Last-known-good mini-app artifact is incomplete",
      host.line("TorbeTraArtifacts.rollback [\"$SHOP\", \"${download.artifactId}\"]"),
    )
    host.line("TorbeTraView.mount [${Fixtures.props()}]")
    host.line("TorbeTraRuntimeSignals.businessFailed [\"$SHOP\", \"\$sessionId\", \"RENDER_FAILED\", \"crash\"]")
    // The state omits activeArtifactId while the bundled artifact is in use, as the rollback in
    // the artifacts test also shows.
    assertFalse("a failed revision 5 falls back to the bundled one", host.line("TorbeTraArtifacts.getState [\"$SHOP\"]")!!.contains("activeArtifactId"))
  }
}
