/*
 * Record of options for launching a mini program; type defaults to "release", and path and
 * extraData may be null.
 */
package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class LaunchMiniProgramOptions : Record {
  @Field var id: String = ""

  @Field var type: String = "release"

  @Field var path: String? = null
  
  @Field var extraData: String? = null
}
