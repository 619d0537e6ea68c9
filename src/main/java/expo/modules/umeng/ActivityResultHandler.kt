/*
 * Passes an activity's request code, result code and data intent to the share API instance
 * obtained for that same activity.
 */
package expo.modules.umeng

import android.app.Activity

import com.umeng.socialize.UMShareAPI

import expo.modules.kotlin.events.OnActivityResultPayload

class ActivityResultHandler : Function2<Activity, OnActivityResultPayload, Unit> {
  override fun invoke(sender: Activity, payload: OnActivityResultPayload) {
    UMShareAPI.get(sender).onActivityResult(payload.requestCode, payload.resultCode, payload.data)
  }
}
