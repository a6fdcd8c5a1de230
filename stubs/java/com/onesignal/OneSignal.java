/*
 * Stand-in for the OneSignal SDK (3.x startInit API): keeps the init settings, the tags and the email it is given
 * in memory and writes them to the Android log; it registers for no push and sends nothing.
 */
package com.onesignal;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

public class OneSignal
{

  public enum OSInFocusDisplayOption
  {
    Notification
  }

  public static class Builder
  {

    private final Context context;

    private boolean unsubscribeWhenNotificationsAreDisabled;

    private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.Notification;

    private Builder(Context context)
    {
      this.context = context;
    }

    public Builder unsubscribeWhenNotificationsAreDisabled(boolean set)
    {
      this.unsubscribeWhenNotificationsAreDisabled = set;
      return this;
    }

    public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption)
    {
      this.displayOption = displayOption;
      return this;
    }

    public void init()
    {
      synchronized (tags)
      {
        initialized = this;
      }
      Log.i(TAG, "Initialized for " + context.getPackageName() + " (in-focus display " + displayOption + ", unsubscribe when notifications are disabled " + unsubscribeWhenNotificationsAreDisabled + ")");
    }

  }

  private static final String TAG = "OneSignal";

  private static final Map<String, String> tags = new LinkedHashMap<>();

  private static String email;

  private static Builder initialized;

  public static Builder startInit(Context context)
  {
    return new Builder(context.getApplicationContext());
  }

  public static void sendTag(String key, String value)
  {
    synchronized (tags)
    {
      // As with the SDK, an empty value deletes the tag
      if (value == null || value.isEmpty())
      {
        tags.remove(key);
      }
      else
      {
        tags.put(key, value);
      }
    }
    Log.i(TAG, "Tag " + key + "=" + value + (initialized == null ? " kept until init" : " kept"));
  }

  public static void setEmail(String email)
  {
    synchronized (tags)
    {
      OneSignal.email = email;
    }
    Log.i(TAG, "Email " + email + " kept");
  }

}
