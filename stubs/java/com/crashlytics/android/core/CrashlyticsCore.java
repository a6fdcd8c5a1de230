/*
 * Stand-in for Crashlytics' core kit: keeps the custom keys and the logged throwables in memory and writes them to
 * the Android log; it sends nothing. A disabled core keeps nothing.
 */
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

public class CrashlyticsCore
{

  public static class Builder
  {

    private boolean disabled;

    public Builder disabled(boolean isDisabled)
    {
      this.disabled = isDisabled;
      return this;
    }

    public CrashlyticsCore build()
    {
      return new CrashlyticsCore(disabled);
    }

  }

  private static final String TAG = "CrashlyticsCore";

  private final boolean disabled;

  private final Map<String, String> keys = new LinkedHashMap<>();

  private final List<Throwable> loggedExceptions = new ArrayList<>();

  private CrashlyticsCore(boolean disabled)
  {
    this.disabled = disabled;
  }

  public synchronized void setString(String key, String value)
  {
    if (disabled == false)
    {
      keys.put(key, value);
    }
  }

  public void setInt(String key, int value)
  {
    setString(key, Integer.toString(value));
  }

  public synchronized void logException(Throwable throwable)
  {
    if (disabled == false && throwable != null)
    {
      loggedExceptions.add(throwable);
      Log.w(TAG, "Logged exception #" + loggedExceptions.size() + " with keys " + keys, throwable);
    }
  }

}
