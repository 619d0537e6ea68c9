/*
 * Release version of the development-source hook. prepare and commit always throw, while resolve
 * and current always return null, so no development source can be installed or looked up.
 */
package com.torbetra.container

object MiniAppDevelopmentSource {
  sealed class Source

  private val appIdPattern = Regex("""[A-Za-z0-9._-]{3,100}""")
  private val tokenPattern = Regex("""[A-Za-z0-9._-]{1,200}""")
  private val logicalIdPattern = Regex("""[A-Za-z0-9._/-]{3,200}""")

  @Synchronized
  fun prepare(sourceJson: String): Source {
    throw IllegalStateException("Mini-app development sources are unavailable in Release builds")
  }

  @Synchronized
  fun commit(source: Source?) {
    throw IllegalStateException("Mini-app development sources are unavailable in Release builds")
  }

  @Synchronized
  fun resolve(logicalScriptId: String): MiniAppArtifactStore.ResolvedScript? = null

  @Synchronized
  fun current(): Source? = null

}
