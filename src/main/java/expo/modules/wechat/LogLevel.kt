/*
 * Log levels ranked by weight, from VERBOSE 0 to ERROR 4, parsed case-insensitively from strings.
 */
package expo.modules.wechat

enum class LogLevel(private val weight: Int) {
  VERBOSE(0),
  DEBUG(1),
  INFO(2),
  WARNING(3),
  ERROR(4);

  companion object {

    /**
     * Any unrecognised string, e.g. "warn", yields ERROR.
     */
    fun fromString(level: String): LogLevel {
      return when (level.lowercase()) {
        "verbose" -> VERBOSE
        "debug" -> DEBUG
        "info" -> INFO
        "warning" -> WARNING
        else -> ERROR
      }
    }
  }
}
