/*
 * Follows one artifact through its life with the example host. Configure leaves the shop on its
 * bundled artifact; a downloaded revision 4 is then staged and activated, with the bundled one
 * kept as last known good, and a mounted view resolves its script to the downloaded file. After
 * the sessions close, a rollback to the bundled artifact clears the active artifact and the
 * runtime, and a new mount resolves to the bundled asset again.
 */
package com.torbetra.container

import com.facebook.react.runtime.ReactHostImpl
import com.torbetra.container.Fixtures.ENTRY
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

@RunWith(RobolectricTestRunner::class)
class MiniAppArtifactsTest {
  @Test
  fun `stages, activates and rolls back artifacts, and resolves the mini app's script to the active one`() {
    val host = Host {}
    host.line(Fixtures.configure)
    // Answers begin with 'resolve '; the rest is parsed as a JSON object.
    fun result(line: String) = JSONObject(host.line(line)!!.removePrefix("resolve "))
    assertEquals("bundled", result("TorbeTraArtifacts.getState [\"$SHOP\"]").getString("state"))

    val download = Fixtures.Download(4, "globalThis.shop = 4;\n")
    assertEquals("resolve true", host.line("TorbeTraArtifacts.shouldStage [\"$SHOP\", \"${download.artifactId}\", \"1.4\", 4]"))
    assertTrue(download.stage(host)!!.contains("\"state\":\"staged\""))
    val active = result("TorbeTraArtifacts.activate [\"$SHOP\"]")
    assertEquals(download.artifactId, active.getString("activeArtifactId"))
    assertEquals(Fixtures.bundledArtifactId, active.getString("lastKnownGoodArtifactId"))

    host.line("TorbeTraView.mount [${Fixtures.props()}]")
    val script = result("TorbeTraArtifactResolver.resolveMiniAppScript [\"$ENTRY\"]")
    // The active download resolves to an absolute file URL whose content is the downloaded text.
    assertTrue(script.getBoolean("absolute"))
    assertEquals(download.text, File(URI(script.getString("url"))).readText())
    host.line("TorbeTraRuntimeSignals.businessChunkLoaded [\"$SHOP\", \"\$sessionId\"]")
    // Sessions are closed before the rollback so that it applies rather than being deferred.
    host.line("TorbeTraContainer.closeAll []")

    val rolledBack = result("TorbeTraArtifacts.rollback [\"$SHOP\", \"${Fixtures.bundledArtifactId}\"]")
    assertEquals("rolled-back", rolledBack.getString("state"))
    assertFalse(rolledBack.has("activeArtifactId"))
    assertTrue("the runtime that loaded the artifact is reset", ReactHostImpl.instances.isEmpty())

    host.line("TorbeTraView.props [{\"presentationPhase\":\"hidden\"}]")
    host.line("TorbeTraView.mount [${Fixtures.props()}]")
    // Back on the bundled artifact, the script is the asset's file name with absolute false, and
    // the JSON output escapes its slashes.
    assertEquals(
      "resolve {\"url\":\"file:\\/\\/\\/com.example.shop.chunk.bundle\",\"absolute\":false}",
      host.line("TorbeTraArtifactResolver.resolveMiniAppScript [\"$ENTRY\"]"),
    )
  }
}
