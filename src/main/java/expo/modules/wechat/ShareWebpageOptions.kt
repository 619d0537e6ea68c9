package expo.modules.wechat

import expo.modules.kotlin.records.Record

/**
 * Options of a webpage share. Nothing reads its fields yet, so it holds none.
 */
class ShareWebpageOptions : Record
