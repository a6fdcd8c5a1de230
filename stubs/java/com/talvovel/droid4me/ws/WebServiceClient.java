// Stand-in for the droid4me framework: the web service client, HTTP calls over HttpURLConnection and their failure.
package com.talvovel.droid4me.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class WebServiceClient
{

  /**
   * A failed web service call, with its HTTP status code (0 when none was received); unchecked.
   */
  public static class CallException
      extends RuntimeException
  {

    private final int statusCode;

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

  /**
   * The HTTP methods of the calls.
   */
  public enum Verb
  {
    Get, Post, Put
  }

  /**
   * The answer of a successful (2xx) call.
   */
  public static final class Response
  {

    public final int statusCode;

    public final byte[] body;

    public Response(int statusCode, byte[] body)
    {
      this.statusCode = statusCode;
      this.body = body;
    }

  }

  private volatile boolean connected = true;

  /**
   * When not connected, every call fails at once with a {@link CallException} caused by a {@link ConnectException}.
   */
  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  /**
   * Calls the URL with the parameters: in the query string for {@link Verb#Get}, else as a form body.
   *
   * @throws CallException with the status code and the body as message when the server answers other than 2xx, or
   *                       caused by the {@link IOException} when it cannot be reached
   */
  public Response call(Verb verb, String url, Map<String, String> parameters)
  {
    final StringBuilder form = new StringBuilder();
    for (final Map.Entry<String, String> parameter : parameters.entrySet())
    {
      form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
    }
    if (verb == Verb.Get)
    {
      return perform(form.length() == 0 ? url : url + "?" + form, "GET", null, null);
    }
    return perform(url, verb.name().toUpperCase(Locale.ENGLISH), "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Posts the fields and the file (none when {@code file} is {@code null}) as "multipart/form-data".
   *
   * @see #call(Verb, String, Map)
   */
  public Response upload(String url, Map<String, String> fields, String fileField, String fileName, InputStream file)
  {
    final String boundary = "----" + Long.toHexString(System.nanoTime());
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    try
    {
      for (final Map.Entry<String, String> field : fields.entrySet())
      {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
      }
      if (file != null)
      {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        file.transferTo(body);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException exception)
    {
      throw new CallException("Cannot read the file to upload", exception, 0);
    }
    return perform(url, "POST", "multipart/form-data; boundary=" + boundary, body.toByteArray());
  }

  private Response perform(String url, String method, String contentType, byte[] body)
  {
    if (connected == false)
    {
      throw new CallException("No connectivity", new ConnectException("No connectivity"), 0);
    }
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);
      connection.setRequestMethod(method);
      if (body != null)
      {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream output = connection.getOutputStream())
        {
          output.write(body);
        }
      }
      final int statusCode = connection.getResponseCode();
      final byte[] answer;
      try (InputStream input = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream())
      {
        answer = input == null ? new byte[0] : input.readAllBytes();
      }
      if (statusCode < 200 || statusCode >= 300)
      {
        throw new CallException(new String(answer, StandardCharsets.UTF_8), statusCode);
      }
      return new Response(statusCode, answer);
    }
    catch (IOException exception)
    {
      throw new CallException("Cannot call " + url, exception, 0);
    }
    finally
    {
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }
}
