// Stand-in for Umeng push's message: the fields the app reads, parsed from the message's JSON.
package com.umeng.message.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class UMessage {
  public final String msg_id;
  public final String display_type;
  public final String title;
  public final String text;
  public final String custom;
  public final String after_open;
  public final Map<String, String> extra;
  public final JSONObject raw;

  public UMessage(JSONObject json) {
    raw = json;
    msg_id = json.optString("msg_id", null);
    display_type = json.optString("display_type", "notification");
    JSONObject body = json.optJSONObject("body");
    title = body == null ? null : body.optString("title", null);
    text = body == null ? null : body.optString("text", null);
    custom = body == null ? null : body.optString("custom", null);
    after_open = body == null ? "go_app" : body.optString("after_open", "go_app");
    JSONObject extras = json.optJSONObject("extra");
    if (extras == null) {
      extra = null;
    } else {
      extra = new LinkedHashMap<>();
      for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
        String key = keys.next();
        extra.put(key, extras.optString(key));
      }
    }
  }
}
