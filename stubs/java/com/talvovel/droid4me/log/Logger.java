// Stand-in for the droid4me framework: the logger interface, enabled per level by SmartApplication.getLogLevel().
package com.talvovel.droid4me.log;

public interface Logger
{

  boolean isDebugEnabled();

  void debug(String message);

  boolean isWarnEnabled();

  void warn(String message);

  void warn(String message, Throwable throwable);

  boolean isErrorEnabled();

  void error(String message);

  void error(String message, Throwable throwable);

}
