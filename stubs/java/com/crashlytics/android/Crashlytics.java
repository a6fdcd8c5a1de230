/*
 * Stand-in for the Crashlytics kit: its static calls go to the CrashlyticsCore it was built with, once Fabric.with
 * has started it (before that they are ignored, as with the real kit); nothing is sent.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics
    extends Kit
{

  public static class Builder
  {

    private CrashlyticsCore core;

    public Builder core(CrashlyticsCore core)
    {
      this.core = core;
      return this;
    }

    public Crashlytics build()
    {
      return new Crashlytics(core);
    }

  }

  private final CrashlyticsCore core;

  private Crashlytics(CrashlyticsCore core)
  {
    this.core = core;
  }

  public static void logException(Throwable throwable)
  {
    final CrashlyticsCore core = getCore();
    if (core != null)
    {
      core.logException(throwable);
    }
  }

  public static void setInt(String key, int value)
  {
    final CrashlyticsCore core = getCore();
    if (core != null)
    {
      core.setInt(key, value);
    }
  }

  public static void setString(String key, String value)
  {
    final CrashlyticsCore core = getCore();
    if (core != null)
    {
      core.setString(key, value);
    }
  }

  private static CrashlyticsCore getCore()
  {
    final Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
    if (crashlytics == null)
    {
      Log.w("Crashlytics", "Crashlytics is not started: call Fabric.with first");
      return null;
    }
    return crashlytics.core;
  }

}
