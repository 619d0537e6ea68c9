package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * A video to share. The thumbnail is base64 image data or an image URI; without one, a local
 * video's first frame is used. The scene is "session", "timeline" or "favorite".
 */
class ShareVideoOptions : Record {
  @Field var videoUri: String = ""

  @Field var lowQualityVideoUri: String? = null

  @Field var title: String? = null

  @Field var description: String? = null

  @Field var thumbBase64OrImageUri: String? = null

  @Field var scene: String = "session"
}
