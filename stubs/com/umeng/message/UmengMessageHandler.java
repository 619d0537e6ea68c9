// Stand-in for Umeng push's message handler: a notification message is shown as a notification.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
  public void dealWithNotificationMessage(Context context, UMessage message) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("umeng_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
    // With no content intent, a tap here reaches no click handler, unlike in the real SDK.
    Notification notification = new Notification.Builder(context, "umeng_push")
      .setContentTitle(message.title)
      .setContentText(message.text)
      .setSmallIcon(context.getApplicationInfo().icon)
      .build();
    manager.notify(message.msg_id == null ? 0 : message.msg_id.hashCode(), notification);
  }

  public void dealWithCustomMessage(Context context, UMessage message) {}
}
