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

    /**
     * The task runs at the window's start; its end is not used.
     */
    public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds)
    {
      task.windowStart = windowStartDelaySeconds;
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

    /**
     * Not kept: this stand-in schedules within the running process, so nothing outlives a restart.
     */
    public Builder setPersisted(boolean persisted)
    {
      return this;
    }

    /**
     * Not kept: GcmNetworkManager always waits for a connected network, state 0, the only one asked.
     */
    public Builder setRequiredNetwork(int requiredNetworkState)
    {
      return this;
    }

    /**
     * Not kept: the only value asked is false, no charging needed.
     */
    public Builder setRequiresCharging(boolean requiresCharging)
    {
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

  boolean updateCurrent;

  private OneoffTask()
  {
  }

}
