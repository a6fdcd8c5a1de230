/*
 * Stand-in for GCM Network Manager's OneoffTask: a task run once by its GcmTaskService, inside an execution window
 * counted in seconds from the time it is scheduled.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask
{

  public static class Builder
  {

    private final OneoffTask task = new OneoffTask();

    public Builder setService(Class<? extends GcmTaskService> service)
    {
      task.service = service;
      return this;
    }

    public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds)
    {
      task.windowStart = windowStartDelaySeconds;
      task.windowEnd = windowEndDelaySeconds;
      return this;
    }

    public Builder setTag(String tag)
    {
      task.tag = tag;
      return this;
    }

    public Builder setUpdateCurrent(boolean updateCurrent)
    {
      task.updateCurrent = updateCurrent;
      return this;
    }

    public Builder setPersisted(boolean persisted)
    {
      task.persisted = persisted;
      return this;
    }

    public Builder setRequiredNetwork(int requiredNetworkState)
    {
      task.requiredNetwork = requiredNetworkState;
      return this;
    }

    public Builder setRequiresCharging(boolean requiresCharging)
    {
      task.requiresCharging = requiresCharging;
      return this;
    }

    public Builder setExtras(Bundle extras)
    {
      task.extras = extras;
      return this;
    }

    public OneoffTask build()
    {
      return task;
    }

  }

  Class<? extends GcmTaskService> service;

  String tag;

  Bundle extras;

  long windowStart;

  long windowEnd;

  boolean updateCurrent;

  /**
   * Only kept: this stand-in schedules within the running process, so nothing outlives a restart.
   */
  boolean persisted;

  /**
   * 0 (connected), 1 (unmetered) or 2 (any), as with the library.
   */
  int requiredNetwork;

  boolean requiresCharging;

  private OneoffTask()
  {
  }

}
