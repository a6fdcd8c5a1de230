// Stand-in for the droid4me framework: the caching of values, of which the app uses the failure it raises.
package com.talvovel.droid4me.cache;

public final class Values
{

  /**
   * Raised when a value can be neither retrieved nor taken from the cache; unchecked.
   */
  public static class CacheException
      extends RuntimeException
  {

    public CacheException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

}
