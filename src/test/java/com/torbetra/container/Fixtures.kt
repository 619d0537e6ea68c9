/*
 * Builds the script lines and JSON that the container tests send through the example host. The
 * configuration and bundled-artifact table passed to configure carry the same runtime identity,
 * SDK line and contract hash that props and each Download's manifest repeat, so a mounted view and
 * a staged download match the configured runtime. The contract hash and the bundled artifact id
 * are SHA-256 digests of asset files read by relative path, so they follow those files and need
 * the module directory as the working directory.
 */
package com.torbetra.container

import java.io.File
import java.security.MessageDigest
import org.example.nativehost.Host
import org.json.JSONObject

/** Script lines the container tests share: the shop mini app, its runtime and its artifacts. */
object Fixtures {
  const val SHOP = "com.example.shop"
  const val ENTRY = "miniappcom_example_shop"
  val capabilities = listOf("device.info@1", "host.network@1")
  private val contractHash = "sha256:" + sha256(File("src/main/assets/miniapp-runtime.bundle").readBytes())
  /**
   * The bundled id is the digest of the bundled chunk file itself, so it changes whenever that
   * file does.
   */
  val bundledArtifactId = "sha256:" + sha256(File("src/main/assets/com.example.shop.chunk.bundle").readBytes())

  private val configuration = JSONObject(
    mapOf(
      "runtimeIdentity" to mapOf(
        "framework" to "react-native", "protocolVersion" to 4, "runtimeBundleName" to "miniapp-runtime",
        "runtimeAbi" to "rn-0.79-hermes", "buildId" to "runtime-build-7",
      ),
      "sdkMetadata" to mapOf("packageVersion" to "1.4.0", "sdkLine" to "1.4", "runtimeContractHash" to contractHash),
      "channel" to "stable",
      "platform" to "android",
    ),
  )
  /**
   * The shop is bundled at revision 3, which the staging tests measure downloads against.
   */
  private val bundled = JSONObject(
    mapOf(
      SHOP to mapOf(
        "artifactId" to bundledArtifactId, "sdkPackageVersion" to "1.4.0", "sdkLine" to "1.4",
        "runtimeContractHash" to contractHash, "versionName" to "sdk-1.4.3", "logicalScriptId" to ENTRY,
        "files" to listOf(mapOf("logicalScriptId" to ENTRY, "fileName" to "com.example.shop.chunk.bundle")),
        "requiredCapabilities" to capabilities, "miniAppRevision" to 3,
      ),
    ),
  )
  val configure = "TorbeTraArtifacts.configure [$configuration, $bundled]"

  /**
   * Props for mounting a view; other appIds and capability lists get the same runtime identity as
   * the shop.
   */
  fun props(appId: String = SHOP, capabilities: List<String> = this.capabilities) = JSONObject(
    mapOf(
      "appId" to appId, "presentationPhase" to "visible", "runtimeBundleName" to "miniapp-runtime",
      "runtimeProtocolVersion" to 4, "runtimeAbi" to "rn-0.79-hermes", "runtimeBuildId" to "runtime-build-7",
      "requiredCapabilities" to capabilities,
    ),
  )

  /** A downloaded revision of the shop's entry script, as its manifest describes it. */
  class Download(val revision: Int, val text: String, entrySha256: String = sha256(text.toByteArray())) {
    // The id digests app, revision and text together, so the same text at two revisions still gets
    // different ids.
    val artifactId = "sha256:" + sha256("$SHOP@$revision:$text".toByteArray())
    // entrySha256 defaults to the text's own digest, and passing another makes verification fail;
    // byteLength is the UTF-8 byte count, and sourceCommit is the digest's first 40 hex
    // characters.
    val manifest = JSONObject(
      mapOf(
        "schemaVersion" to 2, "framework" to "react-native", "platform" to "android", "appId" to SHOP,
        "sdkPackageVersion" to "1.4.0", "sdkLine" to "1.4", "miniAppRevision" to revision,
        "versionName" to "sdk-1.4.$revision", "sourceTag" to "shop@1.4.$revision",
        "sourceCommit" to entrySha256.take(40), "artifactId" to artifactId,
        "runtimeIdentity" to mapOf(
          "protocolVersion" to 4, "runtimeBundleName" to "miniapp-runtime",
          "runtimeAbi" to "rn-0.79-hermes", "runtimeBuildId" to "runtime-build-7",
        ),
        "runtimeContractHash" to contractHash,
        "entry" to mapOf(
          "logicalScriptId" to ENTRY, "fileName" to "index.bundle",
          "byteLength" to text.toByteArray().size, "sha256" to entrySha256,
        ),
        "assets" to emptyList<Any>(),
        "requiredCapabilities" to capabilities,
      ),
    )

    /** Prepares, downloads and verifies this revision; returns verifyAndStage's outcome. */
    fun stage(host: Host): String? {
      // The lease must exist before download and verification, or verifyAndStage refuses as the
      // staging rules test shows.
      host.line("TorbeTraArtifacts.prepareStaging [$manifest]")
      // The text is JSON-quoted, so its newline and quotes stay inside one argument.
      host.line("host.download [${JSONObject.quote(text)}]")
      return host.line("TorbeTraArtifacts.verifyAndStage [$manifest]")
    }
  }

  /**
   * Lower-case hex, two digits per byte, so a SHA-256 digest is 64 characters.
   */
  fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
