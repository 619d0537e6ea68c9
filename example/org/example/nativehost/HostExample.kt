/*
 * Runs one Host script under Robolectric as a JUnit test, taking its path from the host.script
 * property.
 */
package org.example.nativehost

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: `mvn -q test -Dtest=HostExample -Dhost.script=example/container.script`. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    // An unset or blank property fails the test before any Host is built.
    val script = System.getProperty("host.script")?.takeIf { it.isNotBlank() }
      ?: error("Give the script to run: -Dhost.script=FILE")
    Host().run(File(script))
  }
}
