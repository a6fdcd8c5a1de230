// Stand-in for the droid4me framework: the web service client, here only the failure of a call.
package com.talvovel.droid4me.ws;

public class WebServiceClient
{

  /**
   * A failed web service call, with its HTTP status code (0 when none was received); unchecked.
   */
  public static class CallException
      extends RuntimeException
  {

    private final int statusCode;

    public CallException(String message)
    {
      this(message, null, 0);
    }

    public CallException(Throwable cause)
    {
      super(cause);
      this.statusCode = 0;
    }

    public CallException(String message, int statusCode)
    {
      this(message, null, statusCode);
    }

    public CallException(String message, Throwable cause, int statusCode)
    {
      super(message, cause);
      this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
      return statusCode;
    }

  }

}
