// Stand-in for the droid4me framework: hands out loggers writing to android.util.Log from a process-wide level.
package com.talvovel.droid4me.log;

import android.util.Log;

public final class LoggerFactory
{

  /**
   * The lowest android.util.Log priority written; set from SmartApplication.getLogLevel().
   */
  static volatile int logLevel = Log.WARN;

  public static void setLogLevel(int level)
  {
    logLevel = level;
  }

  public static Logger getInstance(String category)
  {
    return new AndroidLogger(category);
  }

  public static Logger getInstance(Class<?> theClass)
  {
    return getInstance(theClass.getSimpleName());
  }

}
