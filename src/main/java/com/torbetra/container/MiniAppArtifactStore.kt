/*
 * Stores React Native mini-app script artifacts on disk. For each app it tracks, in
 * SharedPreferences, which artifact is bundled, staged, active, last-known-good (lkg) and
 * confirmed healthy. The preferences file and the directory tree are both scoped to channel, SDK
 * line and platform. configure must run first: it fixes that scope and SDK line, records the
 * bundled descriptors and revision watermarks, and reconciles stored pointers against the bundled
 * revisions. An update then moves through shouldStage, prepare (takes an in-memory lease and
 * returns paths to write), verifyAndStage and activate; rollback, discardStaged,
 * scheduleFailureRollback and markHealthy move the pointers later. Every public method is
 * synchronized on this object, which guards the lease map and the configured fields.
 */
package com.torbetra.container

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

object MiniAppArtifactStore {
  /**
   * One validated entry of the bundled-artifacts JSON. files maps each logicalScriptId to its
   * asset file name in input order. requiredCapabilitiesJson is the array text exactly as given,
   * so it can be compared string-for-string with the stored bundledCapabilities and with update
   * manifests.
   */
  internal data class BundledDescriptor(
    val appId: String,
    val artifactId: String,
    val miniAppRevision: Long,
    val logicalScriptId: String,
    val files: Map<String, String>,
    val requiredCapabilitiesJson: String,
  )

  data class ResolvedScript(val url: String, val absolute: Boolean)

  private val appIdPattern = Regex("[A-Za-z0-9._-]{3,100}")
  private val tokenPattern = Regex("[A-Za-z0-9._-]{1,200}")
  /**
   * Artifact ids are "sha256:" plus 64 lowercase hex digits. The same string is used as the
   * artifact's directory name.
   */
  private val artifactIdPattern = Regex("sha256:[a-f0-9]{64}")
  private val logicalIdPattern = Regex("[A-Za-z0-9._/-]{3,200}")
  private val shaPattern = Regex("[a-f0-9]{64}")
  /**
   * A capability is a lowercase name, "@" and a major number with no leading zero, e.g.
   * "camera@1"; "camera@01" and "Camera@1" are rejected.
   */
  private val capabilityPattern = Regex("[a-z][a-z0-9._-]*@[1-9][0-9]*")
  private val channelPattern = Regex("[a-z0-9][a-z0-9-]{0,63}")
  /**
   * Two-part SDK line without leading zeros: "3.12" matches, "03.1" and "3.12.0" do not.
   */
  private val sdkLinePattern = Regex("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")
  private val semverPattern = Regex("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")
  private val releaseKeyPattern = Regex("[A-Za-z0-9._-]{1,100}")
  private val commitPattern = Regex("[a-f0-9]{40}")
  private val contractHashPattern = Regex("sha256:[a-f0-9]{64}")
  /**
   * appId to the artifactId currently being staged. It lives only in memory, so leases do not
   * survive the process, and each app holds at most one lease.
   */
  private val stagingLeases = mutableMapOf<String, String>()
  /**
   * Set by configure and read by prefs, artifactRoot, parseManifest, shouldStage and snapshot,
   * which all throw while it is still null.
   */
  private var configuredSdkLine: String? = null
  private var configuredScope: String? = null
  /**
   * configuredInProcess and the fingerprint are set together once the first configure completes;
   * later configure calls only compare fingerprints.
   */
  private var configuredInProcess = false
  private var inProcessConfigurationFingerprint: String? = null

  /**
   * Compares the major parts numerically, then the minor parts. Example: "3.9" against "3.12"
   * compares 9 with 12 and is negative, where a plain string comparison would put "3.9" after
   * "3.12". Both inputs must already match sdkLinePattern.
   */
  private fun compareSdkLines(left: String, right: String): Int {
    val l = left.split('.').map(String::toLong)
    val r = right.split('.').map(String::toLong)
    return if (l[0] == r[0]) l[1].compareTo(r[1]) else l[0].compareTo(r[0])
  }

  /**
   * Watermark keys carry the SDK line, so each line keeps its own highest accepted revision and
   * artifact.
   */
  private fun highestRevisionKey(appId: String, sdkLine: String) =
    "highestRevision:$sdkLine:$appId"

  private fun highestArtifactKey(appId: String, sdkLine: String) =
    "highestArtifact:$sdkLine:$appId"

  /**
   * Moves the older unscoped watermark keys into the line-scoped keys, then deletes them. It
   * returns early when no legacy key is present, so repeated calls cost one lookup.
   */
  private fun migrateLegacyWatermark(context: Context, appId: String, sdkLine: String) {
    val prefs = prefs(context)
    val legacyRevision = "highestRevision:$appId"
    val legacyArtifact = "highestArtifact:$appId"
    val legacySdk = "highestSdkLine:$appId"
    if (
      !prefs.contains(legacyRevision) &&
      !prefs.contains(legacyArtifact) &&
      !prefs.contains(legacySdk)
    ) return

    // A valid stored legacy line wins over the caller's line. Example: "highestSdkLine:app" =
    // "2.4" moves the legacy revision into "highestRevision:2.4:app".
    val scopedSdkLine = prefs.getString(legacySdk, null)
      ?.takeIf(sdkLinePattern::matches) ?: sdkLine
    val oldRevision = prefs.getLong(legacyRevision, 0L)
    val oldArtifact = prefs.getString(legacyArtifact, null)
    val revisionKey = highestRevisionKey(appId, scopedSdkLine)
    val artifactKey = highestArtifactKey(appId, scopedSdkLine)
    val currentRevision = prefs.getLong(revisionKey, 0L)
    val currentArtifact = prefs.getString(artifactKey, null)
    // A legacy revision must have its artifact. Equal revisions that name different artifacts
    // throw before anything is written, so no conflicting content is merged.
    if (oldRevision > 0L) {
      check(oldArtifact != null) { "Legacy mini-app revision watermark is incomplete" }
      check(oldRevision != currentRevision || currentArtifact == null || currentArtifact == oldArtifact) {
        "Legacy mini-app revision watermark conflicts with line-scoped content"
      }
    }
    val editor = prefs.edit()
    // The scoped watermark only moves up. Example: legacy 7 over scoped 5 writes 7 and the legacy
    // artifact; legacy 5 under scoped 7 keeps 7. The legacy keys are removed either way.
    if (oldRevision > currentRevision) {
      editor.putLong(revisionKey, oldRevision)
      editor.putString(artifactKey, oldArtifact)
    }
    editor.remove(legacyRevision).remove(legacyArtifact).remove(legacySdk)
    check(editor.commit()) { "Could not migrate mini-app revision watermark" }
  }

  /**
   * Validates the host configuration and the bundled descriptors. On the first call in a process
   * it persists them and reconciles per-app pointers in one committed edit, rolls back actives
   * never confirmed healthy, and then deletes unreferenced directories. On later calls in the same
   * process the configuration must produce the same fingerprint, and nothing is written.
   */
  @Synchronized
  fun configure(context: Context, configurationJson: String, bundledArtifactsJson: String) {
    val configuration = JSONObject(configurationJson)
    val runtime = configuration.getJSONObject("runtimeIdentity")
    val sdk = configuration.getJSONObject("sdkMetadata")
    val channel = configuration.getString("channel")
    val platform = configuration.getString("platform")
    val packageVersion = sdk.getString("packageVersion")
    val sdkLine = sdk.getString("sdkLine")
    val runtimeContractHash = sdk.getString("runtimeContractHash")
    // Uses check, not require, so a wrong framework or protocol surfaces as IllegalStateException.
    check(
      runtime.getString("framework") == "react-native" &&
        runtime.getInt("protocolVersion") == 4,
    )
    require(channelPattern.matches(channel) && platform == "android")
    require(semverPattern.matches(packageVersion))
    // The SDK line must be the first two parts of the package version: "3.12.4" requires "3.12".
    require(sdkLinePattern.matches(sdkLine) && packageVersion.split('.').take(2).joinToString(".") == sdkLine)
    require(contractHashPattern.matches(runtimeContractHash))
    // Example scope "stable:3.12:android". It names both the preferences file and the artifact
    // directory path, so a new SDK line starts from empty state.
    val scope = "$channel:$sdkLine:$platform"
    // A second call with a different channel or line throws; repeating the same scope passes.
    check(configuredScope == null || configuredScope == scope) {
      "Mini-app artifact scope cannot change within a running process"
    }
    configuredScope = scope
    configuredSdkLine = sdkLine
    // Runs on every configure call, including repeated ones, before the fingerprint comparison.
    clearLegacyV1State(context)
    // The identity leaves out buildId and package version; those go into runtimeAudit, so a
    // rebuild on the same line does not trip the identity check below.
    val runtimeJson = JSONObject()
      .put("protocolVersion", 4)
      .put("runtimeBundleName", runtime.getString("runtimeBundleName"))
      .put("runtimeAbi", runtime.getString("runtimeAbi"))
      .put("sdkLine", sdkLine)
      .put("runtimeContractHash", runtimeContractHash)
      .toString()
    val auditJson = JSONObject()
      .put("sdkPackageVersion", packageVersion)
      .put("runtimeBuildId", runtime.getString("buildId"))
      .toString()
    val prefs = prefs(context)
    val storedRuntime = prefs.getString("runtimeIdentity", null)
    // An identity stored by an earlier run in this scope must match exactly. Changing bundle name,
    // ABI or contract hash requires a new SDK line, which selects a fresh preferences file.
    check(storedRuntime == null || storedRuntime == runtimeJson) {
      "Mini-app Runtime contract changed without a new SDK line"
    }

    val bundledArtifacts = JSONObject(bundledArtifactsJson)
    // Collects script ids across all bundled apps, so each logicalScriptId may appear only once in
    // the entire bundle.
    val descriptorsByLogicalId = mutableSetOf<String>()
    val descriptors = bundledArtifacts.keys().asSequence().map { appId ->
      requireAppId(appId)
      val bundled = bundledArtifacts.getJSONObject(appId)
      val artifactId = bundled.getString("artifactId")
      val artifactPackageVersion = bundled.getString("sdkPackageVersion")
      val artifactSdkLine = bundled.getString("sdkLine")
      val artifactContractHash = bundled.getString("runtimeContractHash")
      val versionName = bundled.getString("versionName")
      require(artifactIdPattern.matches(artifactId))
      require(
        semverPattern.matches(artifactPackageVersion) &&
          artifactSdkLine == sdkLine &&
          artifactPackageVersion.split('.').take(2).joinToString(".") == artifactSdkLine,
      )
      require(artifactContractHash == runtimeContractHash)
      val logicalId = bundled.getString("logicalScriptId")
      // The entry script id is derived from the appId; see containerName.
      require(logicalIdPattern.matches(logicalId) && logicalId == containerName(appId))
      val assets = bundled.getJSONArray("files")
      // Each bundled app lists between 1 and 32 files.
      require(assets.length() in 1..32)
      val files = linkedMapOf<String, String>()
      val fileNames = mutableSetOf<String>()
      for (index in 0 until assets.length()) {
        val asset = assets.getJSONObject(index)
        val scriptId = asset.getString("logicalScriptId")
        val fileName = asset.getString("fileName")
        require(logicalIdPattern.matches(scriptId) && descriptorsByLogicalId.add(scriptId))
        // Names must be unique within the app, and tokenPattern excludes "/", so a name stays
        // inside one directory.
        require(tokenPattern.matches(fileName) && fileNames.add(fileName))
        files[scriptId] = fileName
      }
      // The entry script itself must be one of the listed files.
      require(files.containsKey(logicalId))
      val capabilityArray = bundled.getJSONArray("requiredCapabilities")
      val capabilities = mutableSetOf<String>()
      for (index in 0 until capabilityArray.length()) {
        val capability = capabilityArray.getString(index)
        require(capabilityPattern.matches(capability) && capabilities.add(capability))
      }
      // Example: sdkLine "3.12" with revision 7 requires versionName "sdk-3.12.7".
      val miniAppRevision = requireSafePositiveInteger(bundled, "miniAppRevision")
      require(versionName == "sdk-$sdkLine" + "." + miniAppRevision)
      // Kept as raw array text, so listing the same capabilities in another order counts as a
      // contract change later on.
      val capabilitiesJson = capabilityArray.toString()
      BundledDescriptor(appId, artifactId, miniAppRevision, logicalId, files, capabilitiesJson)
    }.toList()
    // Migration commits on its own for each app and runs even on repeated calls, before the
    // fingerprint comparison.
    descriptors.forEach { descriptor ->
      migrateLegacyWatermark(context, descriptor.appId, sdkLine)
    }

    // The fingerprint joins runtimeJson with each descriptor's fields, separated by '|', after
    // sorting the descriptors with BundledDescriptorAppIdComparator. File pairs keep their input
    // order.
    val fingerprint = StringBuilder()
      .append(runtimeJson)
      .apply {
        descriptors.sortedWith(BundledDescriptorAppIdComparator()).forEach { d ->
          append('|')
          append(d.appId)
          append('|')
          append(d.artifactId)
          append('|')
          append(d.miniAppRevision)
          append('|')
          append(d.logicalScriptId)
          append('|')
          append(d.files.entries.joinToString(",") { (logical, file) -> "$logical:$file" })
          append('|')
          append(d.requiredCapabilitiesJson)
        }
      }
      .toString()
    // Once configured, this call only confirms that the configuration is identical and returns
    // without writing.
    val inProcessFingerprint = inProcessConfigurationFingerprint
    if (inProcessFingerprint != null) {
      check(inProcessFingerprint == fingerprint) {
        "Mini-app artifact configuration cannot change within a running process"
      }
      return
    }
    // The first configuration in a process is refused unless the runtime manager allows it.
    check(MiniAppRuntimeManager.canInitializeArtifactStore()) {
      "Mini-app artifacts must be initialized before creating a Session"
    }

    // All writes below go to one editor, committed at the end. Reads through prefs inside the loop
    // still see the old values, not the pending edits.
    val editor = prefs.edit()
    editor.putString("runtimeIdentity", runtimeJson)
      .putString("runtimeAudit", auditJson)
    // The bundledFile map is rebuilt from scratch, so assets dropped from the bundle stop
    // resolving.
    prefs.all.keys.filter { it.startsWith("bundledFile:") }.forEach(editor::remove)
    descriptors.forEach { descriptor ->
      descriptor.files.forEach { (logicalId, assetPath) ->
        editor.putString("bundledFile:$logicalId", assetPath)
      }
    }

    val configuredAppIds = descriptors.mapTo(mutableSetOf(), BundledDescriptor::appId)
    // Apps that have a bundledArtifact key but are missing from this bundle.
    val removedAppIds = prefs.all.keys
      .asSequence()
      .filter { it.startsWith("bundledArtifact:") }
      .map { it.removePrefix("bundledArtifact:") }
      .filterNot { configuredAppIds.contains(it) }
      .toSet()
    // Removes every key ending in ":appId", which covers both the per-app keys and the line-scoped
    // watermarks. appIdPattern allows no ':', so a key for another app whose id merely ends with
    // the same letters is not matched.
    removedAppIds.forEach { appId ->
      prefs.all.keys.filter { it.endsWith(":$appId") }.forEach(editor::remove)
    }
    descriptors.forEach { descriptor ->
      val appId = descriptor.appId
      val bundledMiniAppRevision = descriptor.miniAppRevision
      val bundledArtifactId = descriptor.artifactId
      val previousBundledRevision = prefs.getLong("bundledRevision:$appId", 0L)
      val previousBundledArtifact = prefs.getString("bundledArtifact:$appId", null)
      // An app counts as changed only if it was bundled before and its entry script id or
      // capabilities text now differs.
      val bundledContractChanged = previousBundledArtifact != null &&
        (
          prefs.getString("bundledLogicalScript:$appId", null) != descriptor.logicalScriptId ||
            prefs.getString("bundledCapabilities:$appId", null) != descriptor.requiredCapabilitiesJson
          )
      // Example: previously bundled revision 5 with artifact A, now revision 5 with artifact B,
      // throws; revision 6 with B passes.
      check(
        previousBundledRevision != bundledMiniAppRevision ||
          previousBundledArtifact == null ||
          previousBundledArtifact == bundledArtifactId,
      ) { "Bundled miniAppRevision cannot be reused for different content" }
      val highestSdkLine = highestRevisionKey(appId, sdkLine)
      val highestArtifactSdkLine = highestArtifactKey(appId, sdkLine)
      val highestRevision = prefs.getLong(highestSdkLine, 0L)
      val highestArtifact = prefs.getString(highestArtifactSdkLine, null)
      check(
        highestRevision != bundledMiniAppRevision ||
          highestArtifact == null ||
          highestArtifact == bundledArtifactId,
      ) { "Bundled miniAppRevision conflicts with previously accepted content" }
      editor.putLong("bundledRevision:$appId", bundledMiniAppRevision)
      editor.putString("bundledArtifact:$appId", bundledArtifactId)
      editor.putString("bundledLogicalScript:$appId", descriptor.logicalScriptId)
      editor.putString("bundledCapabilities:$appId", descriptor.requiredCapabilitiesJson)
      // The watermark only rises. Example: bundled 8 over stored 6 writes 8; bundled 8 under 9
      // keeps 9.
      if (bundledMiniAppRevision > highestRevision) {
        editor.putLong(highestSdkLine, bundledMiniAppRevision)
        editor.putString(highestArtifactSdkLine, bundledArtifactId)
      }
      // When the bundled contract changes, every remote pointer is dropped so the bundle serves.
      // Their directories are deleted after the commit by cleanupUnprotectedArtifacts.
      if (bundledContractChanged) {
        editor
          .remove(ACTIVE_KEY_PREFIX + appId)
          .remove(activeRevisionKey(appId))
          .remove(healthyKey(appId))
          .remove(STAGED_KEY_PREFIX + appId)
          .remove(stagedRevisionKey(appId))
          .remove(LKG_KEY_PREFIX + appId)
          .remove(lkgRevisionKey(appId))
      }

      // verifiedManifest throws rather than returning false, so a stored active whose manifest is
      // missing or no longer passes parseManifest makes configure throw before committing.
      val active = prefs.getString(ACTIVE_KEY_PREFIX + appId, null)
      val activeVerified = !bundledContractChanged &&
        active != null &&
        verifiedManifest(context, appId, active).getString("sdkLine") == sdkLine
      // Example: bundled 8 with active 6 drops the active pointer and the healthy mark, so the
      // bundle serves; active 9 is kept.
      val activeRevision = if (bundledContractChanged) 0L else prefs.getLong(activeRevisionKey(appId), 0L)
      // A bundled revision at or above the active one supersedes it.
      if (activeVerified && activeRevision in 1..bundledMiniAppRevision) {
        // Equal revisions are accepted only when both sides name the same artifact.
        check(activeRevision != bundledMiniAppRevision || active == bundledArtifactId) {
          "Bundled miniAppRevision conflicts with active content"
        }
        editor.remove(ACTIVE_KEY_PREFIX + appId).remove(activeRevisionKey(appId)).remove(healthyKey(appId))
      }
      val staged = prefs.getString(STAGED_KEY_PREFIX + appId, null)
      val stagedVerified = !bundledContractChanged &&
        staged != null &&
        verifiedManifest(context, appId, staged).getString("sdkLine") == sdkLine
      val stagedRevision = if (bundledContractChanged) 0L else prefs.getLong(stagedRevisionKey(appId), 0L)
      // Staged pointers at or below the bundled revision are dropped under the same rule as the
      // active pointer.
      if (stagedVerified && stagedRevision in 1..bundledMiniAppRevision) {
        check(stagedRevision != bundledMiniAppRevision || staged == bundledArtifactId) {
          "Bundled miniAppRevision conflicts with staged content"
        }
        editor.remove(STAGED_KEY_PREFIX + appId).remove(stagedRevisionKey(appId))
      }
      val lastKnownGood = prefs.getString(LKG_KEY_PREFIX + appId, null)
      // The bundled marker counts as valid without reading any manifest.
      val lastKnownGoodVerified = !bundledContractChanged && (
        lastKnownGood == BUNDLED_ACTIVE_MARKER ||
          (lastKnownGood != null && verifiedManifest(context, appId, lastKnownGood).getString("sdkLine") == sdkLine)
        )
      val lastKnownGoodRevision = if (bundledContractChanged) 0L else prefs.getLong(lkgRevisionKey(appId), 0L)
      // Example: bundled 8, active 10, lkg 6: since a newer active remains, the lkg pointer
      // becomes the bundled marker at revision 8. Without such an active, the lkg pointer is
      // cleared.
      if (lastKnownGoodVerified && lastKnownGoodRevision in 1..bundledMiniAppRevision) {
        if (activeVerified && activeRevision > bundledMiniAppRevision) {
          editor
            .putString(LKG_KEY_PREFIX + appId, BUNDLED_ACTIVE_MARKER)
            .putLong(lkgRevisionKey(appId), bundledMiniAppRevision)
        } else {
          editor.remove(LKG_KEY_PREFIX + appId).remove(lkgRevisionKey(appId))
        }
      }
    }
    check(editor.commit()) { "Could not configure mini-app artifacts" }
    // After the commit, any active not marked healthy is replaced by its lkg artifact or by the
    // bundle; see recoverUnhealthyActiveArtifacts.
    if (!configuredInProcess) {
      recoverUnhealthyActiveArtifacts(context)
    }
    // Deletes the directories of each bundled app that are no longer active, lkg or staged.
    descriptors.forEach { descriptor ->
      cleanupUnprotectedArtifacts(context, descriptor.appId, "")
    }
    // Directories of apps removed from the bundle are deleted only after their keys are committed
    // away.
    removedAppIds.forEach { appId ->
      val directory = File(artifactRoot(context), appId)
      if (directory.exists()) {
        check(directory.deleteRecursively()) { "Could not remove artifacts for a deleted bundled mini app" }
      }
    }
    // Set last, so a configure that throws before this point leaves both fields unset and can be
    // retried.
    configuredInProcess = true
    inProcessConfigurationFingerprint = fingerprint
  }

  /**
   * Decides whether an offered artifact should be downloaded and staged. It returns true for a
   * revision above the floor. At the floor it returns false if the artifact is already active,
   * staged, or bundled and serving. It throws on downgrades, on reused revisions and while the
   * current active is unconfirmed. Requires configure.
   */
  @Synchronized
  fun shouldStage(
    context: Context,
    appId: String,
    artifactId: String,
    sdkLine: String,
    miniAppRevision: Double,
  ): Boolean {
    requireAppId(appId)
    require(artifactIdPattern.matches(artifactId))
    val expectedSdkLine = checkNotNull(configuredSdkLine)
    // Older SDK lines are accepted, newer ones are not: with "3.12" configured, "3.9" passes and
    // "3.13" throws.
    require(sdkLinePattern.matches(sdkLine) && compareSdkLines(sdkLine, expectedSdkLine) <= 0)
    // The revision arrives as a Double and must be a whole number between 1 and MAX_SAFE_INTEGER
    // before it is converted to Long.
    require(miniAppRevision.isFinite() && miniAppRevision > 0.0 && miniAppRevision <= MAX_SAFE_INTEGER)
    require(miniAppRevision % 1.0 == 0.0)
    val expectedMiniAppRevision = miniAppRevision.toLong()

    val prefs = prefs(context)
    // The migration commits even if a check below throws afterwards.
    migrateLegacyWatermark(context, appId, sdkLine)
    val active = prefs.getString(ACTIVE_KEY_PREFIX + appId, null)
    // While an active artifact has not been marked healthy, no new artifact may be staged.
    check(active == null || prefs.getString(healthyKey(appId), null) == active) {
      "Current remote mini-app artifact has not reached a verified first frame"
    }
    // The bundled revision counts only for the configured line; an older line is held just by its
    // own watermark.
    val bundledRevision = if (sdkLine == expectedSdkLine) prefs.getLong("bundledRevision:$appId", 0L) else 0L
    val highestRevision = prefs.getLong(highestRevisionKey(appId, sdkLine), 0L)
    // Example: bundled 5, watermark 7: revision 6 is rejected, 7 must be an already-known
    // artifact, and 8 returns true.
    val floor = maxOf(bundledRevision, highestRevision)
    require(expectedMiniAppRevision >= floor) { "Mini-app artifact miniAppRevision downgrade rejected" }
    // At the floor, only the artifact already recorded for that revision, as watermark or as
    // bundle, is accepted.
    if (expectedMiniAppRevision == floor) {
      val known = mutableSetOf<String>()
      if (highestRevision == expectedMiniAppRevision) {
        prefs.getString(highestArtifactKey(appId, sdkLine), null)?.let(known::add)
      }
      if (sdkLine == expectedSdkLine && bundledRevision == expectedMiniAppRevision) {
        prefs.getString("bundledArtifact:$appId", null)?.let(known::add)
      }
      check(artifactId in known) {
        "Mini-app artifact miniAppRevision cannot be reused for different content"
      }
      // False when the artifact is already active or staged, or when it is the bundled artifact
      // and no remote active exists, because the bundle already serves it.
      return artifactId != prefs.getString(ACTIVE_KEY_PREFIX + appId, null) &&
        artifactId != prefs.getString(STAGED_KEY_PREFIX + appId, null) &&
        !(
          sdkLine == expectedSdkLine &&
            expectedMiniAppRevision == bundledRevision &&
            artifactId == prefs.getString("bundledArtifact:$appId", null) &&
            !prefs.contains(ACTIVE_KEY_PREFIX + appId)
          )
    }
    return true
  }

  /**
   * The development source is consulted first. Next come active artifacts in preference-key order,
   * where the first whose manifest lists the id wins. Last is the bundled asset map. Returns null
   * only when none of them knows the id; an invalid active manifest throws.
   */
  @Synchronized
  fun resolve(context: Context, logicalScriptId: String): ResolvedScript? {
    require(logicalIdPattern.matches(logicalScriptId)) { "Invalid mini-app logicalScriptId" }
    MiniAppDevelopmentSource.resolve(logicalScriptId)?.let { return it }
    val prefs = prefs(context)
    val activeEntries = prefs.all.keys.asSequence()
      .filter { it.startsWith(ACTIVE_KEY_PREFIX) }
      .toList()
    for (key in activeEntries) {
      val appId = key.removePrefix(ACTIVE_KEY_PREFIX)
      val artifactId = prefs.getString(key, null) ?: continue
      val manifest = verifiedManifest(context, appId, artifactId)
      val file = files(manifest).firstOrNull { it.getString("logicalScriptId") == logicalScriptId } ?: continue
      val root = artifactDirectory(context, manifest)
      return ResolvedScript(
        "file://${File(root, file.getString("fileName")).absolutePath}",
        absolute = true,
      )
    }

    val bundledName = prefs.getString("bundledFile:$logicalScriptId", null) ?: return null
    // Opens and immediately closes the asset, so a bundled name with no matching asset throws
    // instead of yielding a URL that cannot load.
    context.assets.open(bundledName).use { }
    return ResolvedScript("file:///$bundledName", absolute = false)
  }

  /**
   * Takes the staging lease for the app, refuses to overwrite protected artifacts, recreates an
   * empty directory and returns the absolute paths the caller must fill, entry first. The lease is
   * kept on success for verifyAndStage or abortStaging, and released on any throw.
   */
  @Synchronized
  fun prepare(context: Context, manifestJson: String): List<String> {
    val manifest = parseManifest(context, manifestJson)
    val directory = artifactDirectory(context, manifest)
    val appId = manifest.getString("appId")
    val artifactId = manifest.getString("artifactId")
    // A second prepare for the same app throws until the first lease is released, even for the
    // same artifact.
    check(appId !in stagingLeases) { "A staging operation is already active for this mini app" }
    stagingLeases[appId] = artifactId
    try {
      val prefs = prefs(context)
      val active = prefs.getString(ACTIVE_KEY_PREFIX + appId, null)
      val staged = prefs.getString(STAGED_KEY_PREFIX + appId, null)
      val lastKnownGood = prefs.getString(LKG_KEY_PREFIX + appId, null)
      // Despite its name, this also covers the staged artifact.
      val activeOrLastKnownGood = active == artifactId || staged == artifactId || lastKnownGood == artifactId
      // An incomplete last-known-good artifact may be downloaded again while a healthy one is active.
      val restagingLastKnownGood = activeOrLastKnownGood &&
        lastKnownGood == artifactId &&
        active != artifactId &&
        staged != artifactId &&
        active != null &&
        prefs.getString(healthyKey(appId), null) == active &&
        !isVerifiedArtifactComplete(context, appId, artifactId)
      // A protected artifact may be prepared again only in the re-staging case above.
      check(!activeOrLastKnownGood || restagingLastKnownGood) {
        "Cannot overwrite a protected mini-app artifact"
      }
      // Passing the artifactId forces deletion of its directory even when it is protected as lkg,
      // which is what re-staging needs.
      cleanupUnprotectedArtifacts(context, appId, artifactId)
      if (directory.exists()) {
        check(directory.deleteRecursively()) { "Could not clear stale staging directory" }
      }
      check(directory.mkdirs()) { "Could not create mini-app staging directory" }
      return files(manifest).map { entry ->
        val file = File(directory, entry.getString("fileName")).canonicalFile
        check(file.parentFile == directory.canonicalFile) { "Invalid staging file path" }
        file.absolutePath
      }
    } catch (throwable: Throwable) {
      stagingLeases.remove(appId, artifactId)
      throw throwable
    }
  }

  /**
   * Checks each downloaded file's length and SHA-256, publishes manifest.json, repeats shouldStage
   * and the collision check, then records the staged pointer and raises the watermark in a single
   * commit. Failures are held until ArtifactStagingLeasePolicy has decided about directory cleanup
   * and lease release, and are then rethrown.
   */
  @Synchronized
  fun verifyAndStage(context: Context, manifestJson: String): String {
    val manifest = parseManifest(context, manifestJson)
    val appId = manifest.getString("appId")
    val artifactId = manifest.getString("artifactId")
    // Requires a lease from prepare for exactly this artifact.
    check(stagingLeases[appId] == artifactId) { "Mini-app staging lease is missing or stale" }
    var staged = false
    var snapshotJson: String? = null
    val throwable = runCatching {
      val directory = artifactDirectory(context, manifest)
      files(manifest).forEach { entry ->
        val file = File(directory, entry.getString("fileName"))
        check(file.isFile) { "Downloaded mini-app artifact file is missing" }
        check(file.length() == entry.getLong("byteLength")) {
          "Mini-app artifact byte length mismatch"
        }
        check(sha256(file) == entry.getString("sha256")) {
          "Mini-app artifact SHA-256 mismatch"
        }
      }
      // manifest.json appears only after every file has passed, via write-then-rename, so
      // verifiedManifest never finds a manifest beside unverified files.
      val temp = File(directory, "manifest.json.tmp")
      temp.writeText(manifest.toString())
      check(temp.renameTo(File(directory, "manifest.json"))) {
        "Could not atomically publish verified manifest"
      }
      val miniAppRevision = manifest.getLong("miniAppRevision")
      val sdkLine = manifest.getString("sdkLine")
      // This repeats the shouldStage checks. A false result throws, because the artifact is
      // already active, staged or bundled and serving.
      check(shouldStage(context, appId, artifactId, sdkLine, miniAppRevision.toDouble())) {
        "Mini-app artifact is already up to date"
      }
      ensureNoActiveLogicalIdCollision(context, manifest)
      // The watermark rises when an artifact is staged. After that, shouldStage rejects lower
      // revisions even if this staged artifact is later discarded.
      check(
        prefs(context).edit()
          .putString(STAGED_KEY_PREFIX + appId, artifactId)
          .putLong(stagedRevisionKey(appId), miniAppRevision)
          .putLong(highestRevisionKey(appId, sdkLine), miniAppRevision)
          .putString(highestArtifactKey(appId, sdkLine), artifactId)
          .commit(),
      ) { "Could not persist staged mini-app artifact" }
      staged = true
      snapshotJson = snapshot(context, appId, "staged", activationDeferred = false).toString()
    }.exceptionOrNull()
    val cleanedUp = if (
      ArtifactStagingLeasePolicy.shouldCleanup(
        stagingLeases[appId], artifactId, staged,
      )
    ) {
      val directory = artifactDirectory(context, manifest)
      !directory.exists() || directory.deleteRecursively()
    } else false
    if (
      ArtifactStagingLeasePolicy.shouldRelease(
        stagingLeases[appId], artifactId, staged, cleanedUp,
      )
    ) {
      stagingLeases.remove(appId, artifactId)
    }
    // Any failure is rethrown only after cleanup and lease handling have run.
    throwable?.let { throw it }
    return checkNotNull(snapshotJson)
  }

  /**
   * Cancels a staging lease that prepare left open. When the lease belongs to a different artifact
   * or is absent, the call does nothing.
   */
  @Synchronized
  fun abortStaging(context: Context, appId: String, artifactId: String) {
    requireAppId(appId)
    require(artifactIdPattern.matches(artifactId))
    if (stagingLeases[appId] != artifactId) return
    val prefs = prefs(context)
    // These strings match ACTIVE_KEY_PREFIX, LKG_KEY_PREFIX and STAGED_KEY_PREFIX, so a referenced
    // artifact is never deleted here.
    check(listOf("active", "lkg", "staged").none { prefs.getString("$it:$appId", null) == artifactId }) {
      "Cannot abort a protected mini-app artifact"
    }
    val directory = File(File(artifactRoot(context), appId), artifactId)
    if (directory.exists()) {
      check(directory.deleteRecursively()) { "Could not abort mini-app staging" }
    }
    stagingLeases.remove(appId, artifactId)
  }

  /**
   * Promotes the staged artifact to active unless the mutation policy defers the change, in which
   * case the current snapshot is returned with a reason. The healthy mark is cleared, so
   * markHealthy must confirm the new active. Example: active A at 6 with staged B at 7 ends as
   * active B at 7 and lkg A at 6.
   */
  @Synchronized
  fun activate(context: Context, appId: String): String {
    requireAppId(appId)
    val sessionActive = MiniAppRuntimeManager.activeAppIds().contains(appId)
    val moduleCached = MiniAppRuntimeManager.isArtifactVersionPinnedInCurrentRuntime(appId)
    val decision = ArtifactMutationPolicy.INSTANCE.evaluate(sessionActive, moduleCached)
    if (decision != ArtifactMutationDecision.APPLY) {
      return snapshot(
        context, appId, currentState(context, appId), activationDeferred = true,
        activationDeferredReason =
          if (decision == ArtifactMutationDecision.DEFER_SESSION_ACTIVE) {
            "session-active"
          } else {
            "runtime-module-cached"
          },
      ).toString()
    }
    val prefs = prefs(context)
    val staged = prefs.getString(STAGED_KEY_PREFIX + appId, null)
      ?: return snapshot(context, appId, currentState(context, appId), activationDeferred = false).toString()
    // Checked again because other apps may have activated since this artifact was staged.
    verifiedManifest(context, appId, staged).let { ensureNoActiveLogicalIdCollision(context, it) }
    val previousActive = prefs.getString(ACTIVE_KEY_PREFIX + appId, null)
    val previousActiveRevision = prefs.getLong(activeRevisionKey(appId), 0L)
    val stagedRevision = prefs.getLong(stagedRevisionKey(appId), 0L)
    val editor = prefs.edit()
      .putString(ACTIVE_KEY_PREFIX + appId, staged)
      .remove(STAGED_KEY_PREFIX + appId)
      .remove(stagedRevisionKey(appId))
      .remove(healthyKey(appId))
      .putLong(activeRevisionKey(appId), stagedRevision)
    // If there was no remote active, lkg becomes the bundled marker at the bundled revision.
    // Re-activating the same artifact leaves lkg untouched.
    if (previousActive != staged) {
      editor.putString(LKG_KEY_PREFIX + appId, previousActive ?: BUNDLED_ACTIVE_MARKER).putLong(
        lkgRevisionKey(appId),
        if (previousActive == null) prefs.getLong("bundledRevision:$appId", 0L) else previousActiveRevision,
      )
    }
    check(editor.commit()) { "Could not atomically activate mini-app artifact" }
    return snapshot(context, appId, "active", activationDeferred = false).toString()
  }

  /**
   * Restores either the bundle, when artifactId names the bundled artifact, or the stored lkg
   * artifact. A null artifactId means lkg. Naming anything else throws, and with no lkg stored the
   * current snapshot is returned. Deferral works as in activate.
   */
  @Synchronized
  fun rollback(context: Context, appId: String, artifactId: String?): String {
    requireAppId(appId)
    val sessionActive = MiniAppRuntimeManager.activeAppIds().contains(appId)
    val moduleCached = MiniAppRuntimeManager.isArtifactVersionPinnedInCurrentRuntime(appId)
    val decision = ArtifactMutationPolicy.INSTANCE.evaluate(sessionActive, moduleCached)
    if (decision != ArtifactMutationDecision.APPLY) {
      return snapshot(
        context, appId, currentState(context, appId), activationDeferred = true,
        activationDeferredReason =
          if (decision == ArtifactMutationDecision.DEFER_SESSION_ACTIVE) {
            "session-active"
          } else {
            "runtime-module-cached"
          },
      ).toString()
    }
    val prefs = prefs(context)
    val bundledArtifact = prefs.getString("bundledArtifact:$appId", null)
    val bundledRequested = artifactId != null && artifactId == bundledArtifact
    val target = if (bundledRequested) {
      BUNDLED_ACTIVE_MARKER
    } else {
      prefs.getString(LKG_KEY_PREFIX + appId, null)
        ?: return snapshot(context, appId, currentState(context, appId), activationDeferred = false).toString()
    }
    check(artifactId == null || bundledRequested || target == artifactId) {
      "Requested rollback artifact is not last-known-good"
    }
    // A remote target must still have every file at its recorded length.
    check(target == BUNDLED_ACTIVE_MARKER || isVerifiedArtifactComplete(context, appId, target)) {
      "Last-known-good mini-app artifact is incomplete"
    }
    val editor = prefs.edit().remove(LKG_KEY_PREFIX + appId)
    // Read from prefs before the editor removes it; falls back to the bundled revision.
    val targetRevision = prefs.getLong(
      lkgRevisionKey(appId), prefs.getLong("bundledRevision:$appId", 0L),
    )
    editor.remove(lkgRevisionKey(appId)).putLong(activeRevisionKey(appId), targetRevision)
    if (target == BUNDLED_ACTIVE_MARKER) {
      editor.remove(ACTIVE_KEY_PREFIX + appId).remove(activeRevisionKey(appId)).remove(healthyKey(appId))
    } else {
      // A restored remote artifact counts as healthy at once, and since lkg has been cleared there
      // is no further rollback target.
      editor.putString(ACTIVE_KEY_PREFIX + appId, target).putString(healthyKey(appId), target)
    }
    check(editor.commit()) { "Could not atomically roll back mini-app artifact" }
    return snapshot(context, appId, "rolled-back", activationDeferred = false).toString()
  }

  /**
   * Deletes the staged directory and pointers. expectedArtifactId guards against a staging that
   * changed in between. The watermark set during staging stays.
   */
  @Synchronized
  fun discardStaged(context: Context, appId: String, expectedArtifactId: String?): String {
    requireAppId(appId)
    val prefs = prefs(context)
    val staged = prefs.getString(STAGED_KEY_PREFIX + appId, null)
      ?: return snapshot(context, appId, currentState(context, appId), activationDeferred = false).toString()
    check(expectedArtifactId == null || staged == expectedArtifactId) {
      "Staged artifact changed during reconciliation"
    }
    val directory = File(File(artifactRoot(context), appId), staged)
    if (directory.exists()) check(directory.deleteRecursively()) { "Could not delete staged mini-app artifact" }
    check(prefs.edit().remove(STAGED_KEY_PREFIX + appId).remove(stagedRevisionKey(appId)).commit()) {
      "Could not discard staged artifact"
    }
    return snapshot(context, appId, currentState(context, appId), activationDeferred = false).toString()
  }

  @Synchronized
  fun state(context: Context, appId: String): String {
    requireAppId(appId)
    return snapshot(context, appId, currentState(context, appId), activationDeferred = false).toString()
  }

  /**
   * Confirms the current active artifact; does nothing when there is no active pointer.
   */
  @Synchronized
  fun markHealthy(context: Context, appId: String) {
    val active = prefs(context).getString(ACTIVE_KEY_PREFIX + appId, null) ?: return
    check(prefs(context).edit().putString(healthyKey(appId), active).commit()) {
      "Could not persist healthy mini-app artifact"
    }
  }

  /**
   * Runs only when an active exists and no healthy value is stored for the app. It falls back to
   * lkg when that artifact is complete, and otherwise to the bundle, sets rollbackPending, and
   * clears lkg.
   */
  @Synchronized
  fun scheduleFailureRollback(context: Context, appId: String) {
    val prefs = prefs(context)
    if (!prefs.contains(ACTIVE_KEY_PREFIX + appId) || prefs.getString(healthyKey(appId), null) != null) {
      return
    }
    val target = prefs.getString(LKG_KEY_PREFIX + appId, null)
      ?.takeIf { it == BUNDLED_ACTIVE_MARKER || isVerifiedArtifactComplete(context, appId, it) }
      ?: BUNDLED_ACTIVE_MARKER
    val editor = prefs.edit().putBoolean("rollbackPending:$appId", true)
      .remove(LKG_KEY_PREFIX + appId)
      .remove(lkgRevisionKey(appId))
    if (target == BUNDLED_ACTIVE_MARKER) {
      editor.remove(ACTIVE_KEY_PREFIX + appId)
        .remove(activeRevisionKey(appId)).remove(healthyKey(appId))
    } else {
      editor.putString(ACTIVE_KEY_PREFIX + appId, target).putString(healthyKey(appId), target)
        .putLong(activeRevisionKey(appId), prefs.getLong(lkgRevisionKey(appId), prefs.getLong("bundledRevision:$appId", 0L)))
    }
    check(editor.commit()) { "Could not schedule failed artifact rollback" }
  }

  @Synchronized
  fun hasPendingRollback(context: Context): Boolean =
    prefs(context).all.keys.any { it.startsWith("rollbackPending:") }

  @Synchronized
  fun hasPendingRollback(context: Context, appId: String): Boolean =
    prefs(context).getBoolean("rollbackPending:$appId", false)

  /**
   * Clears every rollbackPending flag. apply writes asynchronously and reports no failure, unlike
   * the commit calls elsewhere.
   */
  @Synchronized
  fun completeRuntimeReset(context: Context) {
    prefs(context).edit().apply {
      prefs(context).all.keys.filter { it.startsWith("rollbackPending:") }.forEach { remove(it) }
    }.apply()
  }

  /**
   * Validates an update manifest against the configured line and the stored runtime identity, so
   * configure must have run. Every failed rule throws IllegalArgumentException or
   * IllegalStateException; on success the parsed manifest is returned.
   */
  private fun parseManifest(context: Context, manifestJson: String): JSONObject {
    val manifest = JSONObject(manifestJson)
    check(
      manifest.getInt("schemaVersion") == 2 &&
        manifest.getString("framework") == "react-native" &&
        manifest.getString("platform") == "android",
    )
    val appId = manifest.getString("appId")
    requireAppId(appId)
    val sdkPackageVersion = manifest.getString("sdkPackageVersion")
    val sdkLine = manifest.getString("sdkLine")
    val miniAppRevision = requireSafePositiveInteger(manifest, "miniAppRevision")
    require(semverPattern.matches(sdkPackageVersion))
    val expectedSdkLine = checkNotNull(configuredSdkLine)
    require(
      sdkLinePattern.matches(sdkLine) &&
        compareSdkLines(sdkLine, expectedSdkLine) <= 0 &&
        sdkPackageVersion.split('.').take(2).joinToString(".") == sdkLine,
    )
    require(manifest.getString("versionName") == "sdk-$sdkLine" + "." + miniAppRevision)
    val sourceTag = manifest.getString("sourceTag")
    require(validSourceTag(sourceTag, sdkLine, miniAppRevision))
    val sourceCommit = manifest.getString("sourceCommit")
    require(commitPattern.matches(sourceCommit))
    val artifactId = manifest.getString("artifactId")
    require(artifactIdPattern.matches(artifactId))
    val runtime = manifest.getJSONObject("runtimeIdentity")
    val storedRuntime = prefs(context).getString("runtimeIdentity", null)
      ?: throw IllegalStateException("Mini-app update Runtime identity is not configured")
    val expectedRuntime = JSONObject(storedRuntime)
    // The manifest's protocol may be any version from 1 up to the configured one; bundle name and
    // ABI must match exactly.
    check(
      runtime.getInt("protocolVersion") in 1..expectedRuntime.getInt("protocolVersion") &&
        runtime.getString("runtimeBundleName") ==
        expectedRuntime.getString("runtimeBundleName") &&
        runtime.getString("runtimeAbi") == expectedRuntime.getString("runtimeAbi"),
    )
    require(runtime.getString("runtimeBuildId").isNotBlank())
    check(contractHashPattern.matches(manifest.getString("runtimeContractHash")))
    val logicalIds = mutableSetOf<String>()
    val fileNames = mutableSetOf<String>()
    var totalBytes = 0L
    val fileEntries = files(manifest)
    // files includes the entry, so at most 31 assets can accompany it.
    require(fileEntries.size <= 32)
    fileEntries.forEach { file ->
      require(logicalIdPattern.matches(file.getString("logicalScriptId")))
      require(tokenPattern.matches(file.getString("fileName")))
      val byteLength = requireSafePositiveInteger(file, "byteLength")
      // Each file is capped at 64 MiB, and so is their sum. addExact throws rather than wrapping
      // on overflow.
      require(byteLength <= 64 * 1024 * 1024)
      totalBytes = Math.addExact(totalBytes, byteLength)
      require(shaPattern.matches(file.getString("sha256")))
      require(logicalIds.add(file.getString("logicalScriptId")))
      require(fileNames.add(file.getString("fileName")))
    }
    require(totalBytes <= 64L * 1024 * 1024)
    // Same rule as for bundled descriptors: the entry id is derived by containerName from the
    // appId.
    require(
      manifest.getJSONObject("entry").getString("logicalScriptId") ==
        containerName(appId),
    ) { "Mini-app artifact entry does not match its appId" }
    val requiredCapabilities = manifest.getJSONArray("requiredCapabilities")
    val capabilities = mutableSetOf<String>()
    for (index in 0 until requiredCapabilities.length()) {
      val capability = requiredCapabilities.getString(index)
      require(capabilityPattern.matches(capability) && capabilities.add(capability))
    }

    val prefs = prefs(context)
    val bundledLogicalScript = prefs.getString("bundledLogicalScript:$appId", null)
    val bundledCapabilities = prefs.getString("bundledCapabilities:$appId", null)
    // The two bundled contract keys are written together by configure, so having only one of them
    // is rejected.
    check((bundledLogicalScript == null) == (bundledCapabilities == null)) {
      "Installed mini-app loader contract is incomplete"
    }
    if (bundledLogicalScript != null) {
      // A bundled app's update must keep its entry id and the exact capabilities text; for
      // example, reordering the capabilities is rejected.
      require(
        manifest.getJSONObject("entry").getString("logicalScriptId") == bundledLogicalScript &&
          requiredCapabilities.toString() == bundledCapabilities,
      ) { "Mini-app artifact differs from the installed loader contract" }
      return manifest
    }
    return manifest
  }

  private fun validSourceTag(sourceTag: String, sdkLine: String, revision: Long): Boolean {
    val suffix = "@" + sdkLine + "." + revision
    if (!sourceTag.endsWith(suffix)) return false
    val key = sourceTag.dropLast(suffix.length)
    return releaseKeyPattern.matches(key)
  }

  /**
   * 2^53 - 1, the largest integer that a double, and therefore a JavaScript number, holds exactly.
   */
  private val MAX_SAFE_INTEGER = 9_007_199_254_740_991.0

  /**
   * Prefixes "miniapp" and replaces every non-letter, non-digit with '_': "shop.cart-2" becomes
   * "miniappshop_cart_2".
   */
  private fun containerName(appId: String): String = buildString {
    append("miniapp")
    appId.forEach { char ->
      when {
        char.isLetterOrDigit() -> append(char)
        char == '.' -> append("_")
        char == '-' -> append("_")
        else -> append("_")
      }
    }
  }

  /**
   * Entry first, followed by the assets in array order.
   */
  private fun files(manifest: JSONObject): List<JSONObject> =
    listOf(manifest.getJSONObject("entry")) +
      manifest.getJSONArray("assets").let { assets ->
        (0 until assets.length()).map { assets.getJSONObject(it) }
      }

  /**
   * Accepts any JSON number with a whole value, such as 7 or 7.0; a string such as "7" fails the
   * Number cast.
   */
  private fun requireSafePositiveInteger(json: JSONObject, name: String): Long {
    val number = json.get(name) as? Number ?: throw IllegalArgumentException("$name must be a number")
    val value = number.toDouble()
    require(value.isFinite() && value > 0.0 && value <= MAX_SAFE_INTEGER && value % 1.0 == 0.0) {
      "$name must be a positive safe integer"
    }
    return value.toLong()
  }

  /**
   * Path layout:
   * filesDir/rn-miniapp-artifacts-v2/<channel>/<sdkLine>/<platform>/<appId>/<artifactId>.
   */
  private fun artifactDirectory(context: Context, manifest: JSONObject): File =
    File(File(artifactRoot(context), manifest.getString("appId")), manifest.getString("artifactId"))

  /**
   * Reads the published manifest.json, validates it again with parseManifest and requires it to
   * name the same app and artifact. It throws instead of returning null.
   */
  private fun verifiedManifest(context: Context, appId: String, artifactId: String): JSONObject {
    requireAppId(appId)
    require(artifactIdPattern.matches(artifactId))
    val file = File(File(artifactRoot(context), appId), "$artifactId/manifest.json")
    check(file.isFile) { "Verified mini-app manifest is missing" }
    // Re-validates the stored manifest; the artifact files themselves are not rehashed here.
    val manifest = parseManifest(context, file.readText())
    check(
      manifest.getString("appId") == appId && manifest.getString("artifactId") == artifactId,
    )
    return manifest
  }

  /**
   * Checks file presence and byte lengths only, without hashes. Any exception, including a missing
   * or invalid manifest, yields false.
   */
  private fun isVerifiedArtifactComplete(context: Context, appId: String, artifactId: String): Boolean =
    runCatching {
      val manifest = verifiedManifest(context, appId, artifactId)
      val directory = artifactDirectory(context, manifest)
      files(manifest).all { file ->
        File(directory, file.getString("fileName")).isFile &&
          File(directory, file.getString("fileName")).length() == file.getLong("byteLength")
      }
    }.getOrDefault(false)

  /**
   * Builds the state object returned to callers. lkg is reported as the bundled artifact id for
   * the bundled marker, and for remote artifacts only when they are complete. Revisions appear
   * only when positive.
   */
  private fun snapshot(
    context: Context,
    appId: String,
    state: String,
    activationDeferred: Boolean,
    activationDeferredReason: String? = null,
  ): JSONObject {
    val prefs = prefs(context)
    val storedLastKnownGood = prefs.getString(LKG_KEY_PREFIX + appId, null)
    val lastKnownGood = when {
      storedLastKnownGood == null -> null
      storedLastKnownGood == BUNDLED_ACTIVE_MARKER ->
        prefs.getString("bundledArtifact:$appId", null)
      isVerifiedArtifactComplete(context, appId, storedLastKnownGood) -> storedLastKnownGood
      else -> null
    }
    return JSONObject()
      .put("appId", appId)
      .put("state", state)
      .put("sdkLine", checkNotNull(configuredSdkLine))
      .put("activationDeferred", activationDeferred)
      .putOptional("activationDeferredReason", activationDeferredReason)
      .putOptional("activeArtifactId", prefs.getString(ACTIVE_KEY_PREFIX + appId, null))
      .putOptional("stagedArtifactId", prefs.getString(STAGED_KEY_PREFIX + appId, null))
      .putOptional("lastKnownGoodArtifactId", lastKnownGood)
      .apply {
        prefs.getLong(activeRevisionKey(appId), 0L).takeIf { it > 0L }?.let {
          put("activeMiniAppRevision", it)
        }
        prefs.getLong(stagedRevisionKey(appId), 0L).takeIf { it > 0L }?.let {
          put("stagedMiniAppRevision", it)
        }
        if (lastKnownGood != null) {
          prefs.getLong(lkgRevisionKey(appId), 0L).takeIf { it > 0L }?.let {
            put("lastKnownGoodMiniAppRevision", it)
          }
        }
      }
  }

  private fun JSONObject.putOptional(key: String, value: String?): JSONObject = apply {
    if (value != null) put(key, value)
  }

  /**
   * Precedence is staged, then active, then bundled, then absent.
   */
  private fun currentState(context: Context, appId: String): String = when {
    prefs(context).contains(STAGED_KEY_PREFIX + appId) -> "staged"
    prefs(context).contains(ACTIVE_KEY_PREFIX + appId) -> "active"
    prefs(context).contains("bundledArtifact:$appId") -> "bundled"
    else -> "absent"
  }

  /**
   * One private preferences file per scope; it throws until configure has set the scope.
   */
  private fun prefs(context: Context) =
    context.getSharedPreferences(
      "rn-miniapp-artifacts-v2:${checkNotNull(configuredScope) { "Mini-app artifact scope is not configured" }}",
      Context.MODE_PRIVATE,
    )

  /**
   * Each ':' in the scope becomes a directory separator: "stable:3.12:android" maps to
   * stable/3.12/android.
   */
  private fun artifactRoot(context: Context): File {
    val scope = checkNotNull(configuredScope) { "Mini-app artifact scope is not configured" }
    return File(File(context.filesDir, "rn-miniapp-artifacts-v2"), scope.replace(':', File.separatorChar))
  }

  private fun clearLegacyV1State(context: Context) {
    val legacy = context.getSharedPreferences("rn-miniapp-artifacts-v1", Context.MODE_PRIVATE)
    if (legacy.all.isNotEmpty()) {
      check(legacy.edit().clear().commit()) { "Could not clear legacy mini-app artifact state" }
    }
    val legacyRoot = File(context.filesDir, "rn-miniapp-artifacts")
    if (legacyRoot.exists()) {
      check(legacyRoot.deleteRecursively()) { "Could not clear legacy mini-app artifacts" }
    }
  }

  /**
   * Throws if any logicalScriptId of the candidate is also in another app's active artifact.
   * Bundled-only script ids are not compared.
   */
  private fun ensureNoActiveLogicalIdCollision(context: Context, manifest: JSONObject) {
    val appId = manifest.getString("appId")
    val candidate = files(manifest).mapTo(mutableSetOf()) { it.getString("logicalScriptId") }
    val prefs = prefs(context)
    prefs.all.keys
      .filter { it.startsWith(ACTIVE_KEY_PREFIX) }
      .forEach { key ->
        val otherAppId = key.removePrefix(ACTIVE_KEY_PREFIX)
        if (otherAppId == appId) return@forEach
        val otherArtifactId = prefs.getString(key, null) ?: return@forEach
        val otherIds = files(verifiedManifest(context, otherAppId, otherArtifactId)).map {
          it.getString("logicalScriptId")
        }
        val collisions = otherIds.toSet().intersect(candidate)
        check(collisions.isEmpty()) { "Logical script id collision across mini apps: $collisions" }
      }
  }

  /**
   * restagedArtifactId lets prepare clear a directory it is about to refill even when that
   * directory is protected.
   */
  private fun cleanupUnprotectedArtifacts(context: Context, appId: String, restagedArtifactId: String) {
    val prefs = prefs(context)
    val protected = setOfNotNull(
      prefs.getString(ACTIVE_KEY_PREFIX + appId, null),
      prefs.getString(LKG_KEY_PREFIX + appId, null)
        ?.takeIf { it != BUNDLED_ACTIVE_MARKER },
      prefs.getString(STAGED_KEY_PREFIX + appId, null),
    )
    // Deletes every artifact directory that is neither active, last-known-good nor staged,
    // and always the one that is about to be staged again.
    File(artifactRoot(context), appId).listFiles()
      ?.filter { it.isDirectory && (it.name == restagedArtifactId || it.name !in protected) }
      ?.forEach { orphan ->
        check(orphan.deleteRecursively()) { "Could not clear orphaned mini-app artifact" }
      }
  }

  /**
   * For each active not marked healthy, restores its lkg artifact if complete, otherwise the
   * bundle, and clears lkg. All apps are handled in one commit.
   */
  private fun recoverUnhealthyActiveArtifacts(context: Context) {
    val prefs = prefs(context)
    val editor = prefs.edit()
    prefs.all.keys.filter { it.startsWith(ACTIVE_KEY_PREFIX) }.forEach { key ->
      val appId = key.removePrefix(ACTIVE_KEY_PREFIX)
      val active = prefs.getString(key, null) ?: return@forEach
      if (prefs.getString(healthyKey(appId), null) == active) return@forEach

      val lastKnownGood = prefs.getString(LKG_KEY_PREFIX + appId, null)
        ?.takeIf { it == BUNDLED_ACTIVE_MARKER || isVerifiedArtifactComplete(context, appId, it) }
        ?: BUNDLED_ACTIVE_MARKER
      // Read before the editor removes lkgRevision; falls back to the bundled revision.
      val lastKnownGoodRevision = prefs.getLong(
        lkgRevisionKey(appId), prefs.getLong("bundledRevision:$appId", 0L),
      )
      if (lastKnownGood == BUNDLED_ACTIVE_MARKER) {
        editor.remove(ACTIVE_KEY_PREFIX + appId)
          .remove(activeRevisionKey(appId)).remove(healthyKey(appId))
      } else {
        // The last-known-good manifest is re-validated before it becomes active again.
        verifiedManifest(context, appId, lastKnownGood)
        editor.putString(ACTIVE_KEY_PREFIX + appId, lastKnownGood)
          .putLong(activeRevisionKey(appId), lastKnownGoodRevision)
          .putString(healthyKey(appId), lastKnownGood)
      }
      editor.remove(LKG_KEY_PREFIX + appId).remove(lkgRevisionKey(appId))
    }
    check(editor.commit()) { "Could not recover an unconfirmed mini-app artifact" }
  }

  private fun requireAppId(appId: String) {
    require(appIdPattern.matches(appId)) { "Invalid mini-app appId" }
  }

  /**
   * Streams the file through 64 KiB chunks and returns lowercase hex, the format shaPattern
   * expects.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Per-app keys are a prefix followed by the appId. The bundled marker stands in for "the bundle
   * serves this app" in lkg pointers and never appears as a directory name.
   */
  private const val ACTIVE_KEY_PREFIX = "active:"
  private const val LKG_KEY_PREFIX = "lkg:"
  private const val STAGED_KEY_PREFIX = "staged:"
  private const val BUNDLED_ACTIVE_MARKER = "__bundled__"
  private fun activeRevisionKey(appId: String) = "activeRevision:$appId"
  private fun stagedRevisionKey(appId: String) = "stagedRevision:$appId"
  private fun lkgRevisionKey(appId: String) = "lkgRevision:$appId"
  private fun healthyKey(appId: String) = "healthy:$appId"
}
