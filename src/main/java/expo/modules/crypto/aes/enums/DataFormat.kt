package expo.modules.crypto.aes.enums

/**
 * How decrypted data is handed back. JavaScript names the constant, case aside.
 */
enum class DataFormat {
  BYTES,
  BASE64,
}
