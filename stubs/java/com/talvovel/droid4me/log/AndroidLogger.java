// Stand-in for the droid4me framework: a Logger over android.util.Log under a tag.
package com.talvovel.droid4me.log;

import android.util.Log;

public class AndroidLogger
    implements Logger
{

  private final String tag;

  public AndroidLogger(String tag)
  {
    this.tag = tag;
  }

  @Override
  public boolean isDebugEnabled()
  {
    return LoggerFactory.logLevel <= Log.DEBUG;
  }

  @Override
  public void debug(String message)
  {
    if (isDebugEnabled())
    {
      Log.d(tag, message);
    }
  }

  @Override
  public boolean isWarnEnabled()
  {
    return LoggerFactory.logLevel <= Log.WARN;
  }

  @Override
  public void warn(String message)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, message);
    }
  }

  @Override
  public void warn(String message, Throwable throwable)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, message, throwable);
    }
  }

  @Override
  public boolean isErrorEnabled()
  {
    return LoggerFactory.logLevel <= Log.ERROR;
  }

  @Override
  public void error(String message)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, message);
    }
  }

  @Override
  public void error(String message, Throwable throwable)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, message, throwable);
    }
  }

}
