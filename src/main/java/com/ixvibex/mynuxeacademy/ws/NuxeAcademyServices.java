package com.ixvibex.mynuxeacademy.ws;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.bo.APIErrorMessage;
import com.ixvibex.mynuxeacademy.bo.Catalog;
import com.ixvibex.mynuxeacademy.bo.Challenge;
import com.ixvibex.mynuxeacademy.bo.Faq;
import com.ixvibex.mynuxeacademy.bo.Forms;
import com.ixvibex.mynuxeacademy.bo.Login;
import com.ixvibex.mynuxeacademy.bo.MeetingsData;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.bo.QuizWinner;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.bo.Session;
import com.ixvibex.mynuxeacademy.bo.Store;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.bo.WebPage;
import com.ixvibex.mynuxeacademy.fragment.NuxeAcademyFragment;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;

/**
 * The client of the backend. Its base URL is the setting {@code baseUrl} of the class-path file
 * {@code services.properties} beside this class, or the system property {@code nuxeacademy.baseUrl} when set.
 * Failures come as {@link WebServiceClient.CallException}; the cached calls (user, profile picture, catalog) wrap
 * them into a {@link Values.CacheException} when no cached copy can answer.
 */
public final class NuxeAcademyServices
{

  /**
   * A message of the server meant for the user.
   */
  public static class APIException
      extends Exception
  {

    public APIException(String message)
    {
      super(message);
    }

  }

  private static final String BASE_URL_PROPERTY = "nuxeacademy.baseUrl";

  /**
   * The persistence instance ("user.db") that keeps the user and the profile picture.
   */
  private static final int USER_PERSISTENCE_INSTANCE = 2;

  private static NuxeAcademyServices instance;

  public static synchronized NuxeAcademyServices getInstance()
  {
    if (instance == null)
    {
      instance = new NuxeAcademyServices();
    }
    return instance;
  }

  private final ObjectMapper mapper = new ObjectMapper();

  private final WebServiceClient client = new WebServiceClient();

  private final String defaultBaseUrl;

  private NuxeAcademyServices()
  {
    final Properties properties = new Properties();
    try
    {
      final InputStream input = NuxeAcademyServices.class.getResourceAsStream("services.properties");
      if (input != null)
      {
        properties.load(input);
        input.close();
      }
    }
    catch (IOException exception)
    {
      throw new IllegalStateException("Cannot read the services settings", exception);
    }
    defaultBaseUrl = properties.getProperty("baseUrl");
  }

  /**
   * When not connected, the calls fail at once with a connectivity problem and the cached calls answer from the cache.
   */
  public void setConnected(boolean connected)
  {
    client.setConnected(connected);
  }

  public boolean checkSession(String lang, String userId, String token)
  {
    return parse(client.call(WebServiceClient.Verb.Get, url("session"), params("lang", lang, "userId", userId, "token", token)).body, JsonNode.class).path("valid").asBoolean();
  }

  /**
   * @throws LoginException when the server refuses the credentials
   */
  public Login login(String region, String lang, String firstName, String lastName, String email, String password, String code)
      throws LoginException
  {
    try
    {
      return parse(client.call(WebServiceClient.Verb.Post, url("login"), params("region", region, "lang", lang, "firstname", firstName, "lastname", lastName, "email", email, "password", password, "code", code)).body, Login.class);
    }
    catch (WebServiceClient.CallException exception)
    {
      if (exception.getStatusCode() == 401 || exception.getStatusCode() == 403)
      {
        throw new LoginException(errorOf(exception));
      }
      throw exception;
    }
  }

  /**
   * @return the new session, or {@code null} once the listener has been told why the account was refused
   */
  public Session createAccount(String lang, String lastName, String firstName, String email, String password, String sellingPoint,
      NuxeAcademyFragment.CreateAccountListener listener)
  {
    try
    {
      return parse(client.call(WebServiceClient.Verb.Post, url("account"), params("lang", lang, "lastname", lastName, "firstname", firstName, "email", email, "password", password, "sellingPoint", sellingPoint)).body, Session.class);
    }
    catch (WebServiceClient.CallException exception)
    {
      // 409: the e-mail has an account already; 422: the selling point is unknown
      if (exception.getStatusCode() == 409 || exception.getStatusCode() == 422)
      {
        listener.onError(exception.getStatusCode() == 409 ? NuxeAcademyFragment.CreateAccountListener.CreateAccountStatus.Duplicate
            : NuxeAcademyFragment.CreateAccountListener.CreateAccountStatus.InvalidSellingPoint, errorOf(exception));
        return null;
      }
      throw exception;
    }
  }

  public void resetPassword(String lang, String email)
  {
    client.call(WebServiceClient.Verb.Post, url("password/reset"), params("lang", lang, "email", email));
  }

  /**
   * @param fromCache whether a cached copy may answer
   * @param refresh   whether the server must answer (when it can be reached), the cache being rewritten
   */
  public User getUser(boolean fromCache, boolean refresh, String lang, String userId, String token)
  {
    return cached(USER_PERSISTENCE_INSTANCE, "user/" + lang + "/" + userId, fromCache && refresh == false, "user", params("lang", lang, "userId", userId, "token", token), User.class);
  }

  public void updateUser(String lang, String userId, String token, String address, String zip, String city, String phone)
  {
    client.call(WebServiceClient.Verb.Put, url("user"), params("lang", lang, "userId", userId, "token", token, "address", address, "zip", zip, "city", city, "phone", phone));
  }

  public void changePassword(String lang, String userId, String token, String oldPassword, String newPassword)
  {
    client.call(WebServiceClient.Verb.Post, url("user/password"), params("lang", lang, "userId", userId, "token", token, "oldPassword", oldPassword, "newPassword", newPassword));
  }

  /**
   * @return the URL of the profile picture, {@code null} when the user has none
   */
  public String getProfilePicture(boolean fromCache, boolean refresh, String lang, String userId)
  {
    return cached(USER_PERSISTENCE_INSTANCE, "user/picture/" + userId, fromCache && refresh == false, "user/picture", params("lang", lang, "userId", userId), JsonNode.class).path("url").textValue();
  }

  /**
   * @param image the URI of the image file
   */
  public void updateProfilePicture(String lang, String userId, Uri image)
      throws FileNotFoundException
  {
    final File file = new File(image.getPath());
    try
    {
      final InputStream input = new FileInputStream(file);
      client.upload(url("user/picture"), params("lang", lang, "userId", userId), "picture", file.getName(), input);
      input.close();
    }
    catch (FileNotFoundException exception)
    {
      throw exception;
    }
    catch (IOException exception)
    {
      throw new WebServiceClient.CallException("Cannot read the picture", exception, 0);
    }
  }

  /**
   * @param fromCache whether a cached copy may answer; otherwise the server answers and the cache is rewritten
   */
  public Catalog getCatalog(boolean fromCache, String lang, String userId, String token, String region)
  {
    return cached(NuxeAcademyApplication.DATA_PERSISTENCE_INSTANCE, "catalog/" + lang + "/" + region, fromCache, "catalog", params("lang", lang, "userId", userId, "token", token, "region", region), Catalog.class);
  }

  public Faq getFAQ(String lang, String region, String userId, String token)
  {
    return get("faq", params("lang", lang, "region", region, "userId", userId, "token", token), Faq.class);
  }

  public WebPage getHtml(String slug, String lang, String region, String userId, String token)
  {
    return get("html/" + encode(slug), params("lang", lang, "region", region, "userId", userId, "token", token), WebPage.class);
  }

  public Challenge getChallenges(String lang, String region, String userId, String token)
  {
    return get("challenges", params("lang", lang, "region", region, "userId", userId, "token", token), Challenge.class);
  }

  /**
   * @param image may be {@code null}: the server then refuses the participation
   * @return "204" when the participation is recorded, else the server's message for the user
   */
  public String postChallenge(String lang, String region, String userId, String challengeId, File image, String fileName, String comment)
  {
    final Map<String, String> params = params("lang", lang, "region", region, "userId", userId, "challengeId", challengeId, "fileName", fileName, "comment", comment);
    try
    {
      final InputStream input = image == null ? null : new FileInputStream(image);
      final int statusCode = client.upload(url("challenges/" + encode(challengeId) + "/participation"), params, "image", fileName, input).statusCode;
      if (input != null)
      {
        input.close();
      }
      return String.valueOf(statusCode);
    }
    catch (WebServiceClient.CallException exception)
    {
      if (exception.getStatusCode() >= 400 && exception.getStatusCode() < 500)
      {
        return errorOf(exception);
      }
      throw exception;
    }
    catch (IOException exception)
    {
      throw new WebServiceClient.CallException("Cannot read the challenge photo", exception, 0);
    }
  }

  public Rank getRanks(String lang, String region, String userId, String token)
  {
    return get("ranks", params("lang", lang, "region", region, "userId", userId, "token", token), Rank.class);
  }

  public Store getStore(String lang, String region, String userId, String token)
  {
    return get("store", params("lang", lang, "region", region, "userId", userId, "token", token), Store.class);
  }

  /**
   * Spends the stars of the user on a product.
   *
   * @return {@code null} when the choice is recorded, else the server's message (not enough stars, for instance)
   */
  public APIErrorMessage postProductChoice(String lang, String region, String userId, String productId)
  {
    final byte[] body = client.call(WebServiceClient.Verb.Post, url("store/products/" + encode(productId) + "/choice"), params("lang", lang, "region", region, "userId", userId)).body;
    final APIErrorMessage message = body.length == 0 ? null : parse(body, APIErrorMessage.class);
    return message == null || message.error == null ? null : message;
  }

  /**
   * @return the current quiz, or its {@link Quiz#error} ("No quiz available", "Player has already played")
   */
  public Quiz getQuiz(String lang, String userId, String region)
  {
    return get("quiz", params("lang", lang, "userId", userId, "region", region), Quiz.class);
  }

  /**
   * Records the result of the quiz; sending the same result again changes nothing.
   *
   * @param timestamp in seconds since the epoch
   */
  public QuizWinner validQuiz(String lang, String userId, int quizId, Quiz.QuizResult result, String region, String timestamp)
  {
    return parse(client.call(WebServiceClient.Verb.Post, url("quiz/" + quizId + "/result"), params("lang", lang, "userId", userId, "result", String.valueOf(result.value), "region", region, "timestamp", timestamp)).body, QuizWinner.class);
  }

  public List<MeetingsData.Meeting> getMeetings(String userId, String lang)
  {
    return get("meetings", params("userId", userId, "lang", lang), MeetingsData.class).meetings;
  }

  public void startGameModule(String lang, String userId, String region, int themeId)
  {
    client.call(WebServiceClient.Verb.Post, url("game-modules/" + themeId + "/start"), params("lang", lang, "userId", userId, "region", region));
  }

  /**
   * The score comes back at login, in {@link Login#scores}.
   */
  public void sendScore(String lang, String userId, String region, int themeId, int gameId, int score)
  {
    client.call(WebServiceClient.Verb.Post, url("scores"), params("lang", lang, "userId", userId, "region", region, "themeId", String.valueOf(themeId), "gameId", String.valueOf(gameId), "score", String.valueOf(score)));
  }

  /**
   * @return the "parfum des possibles" form, bundled as the asset {@code forms/parfum_des_possibles.json}
   */
  public Forms getParfumDesPossiblesForm(Context context)
  {
    try
    {
      // the mapper closes the stream once read
      return mapper.readValue(context.getAssets().open("forms/parfum_des_possibles.json"), Forms.class);
    }
    catch (IOException exception)
    {
      throw new IllegalStateException("Cannot read the form", exception);
    }
  }

  /**
   * The address of a resource, under the base URL read at each call (a test may move the server).
   */
  private String url(String resource)
  {
    final String baseUrl = System.getProperty(BASE_URL_PROPERTY, defaultBaseUrl);
    if (baseUrl == null)
    {
      throw new IllegalStateException("No base URL: set baseUrl in services.properties or the system property " + BASE_URL_PROPERTY);
    }
    return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + resource;
  }

  private <T> T get(String resource, Map<String, String> params, Class<T> type)
  {
    return parse(client.call(WebServiceClient.Verb.Get, url(resource), params).body, type);
  }

  /**
   * Answers from the persistence instance when {@code fromCache} and a copy is there; else asks the server and keeps
   * its answer, the cached copy answering when the server cannot be reached.
   */
  private <T> T cached(int persistenceInstance, String key, boolean fromCache, String resource, Map<String, String> params, Class<T> type)
  {
    final Persistence persistence = Persistence.getInstance(persistenceInstance);
    Business.InputAtom atom = fromCache ? persistence.extractInputStream(key) : null;
    if (atom == null)
    {
      try
      {
        final byte[] body = client.call(WebServiceClient.Verb.Get, url(resource), params).body;
        final T result = parse(body, type);
        persistence.flushInputStream(key, new Business.InputAtom(new Date(), new ByteArrayInputStream(body)));
        return result;
      }
      catch (WebServiceClient.CallException exception)
      {
        atom = exception.getCause() instanceof IOException ? persistence.extractInputStream(key) : null;
        if (atom == null)
        {
          throw new Values.CacheException("Cannot get " + resource, exception);
        }
      }
    }
    try
    {
      return mapper.readValue(atom.inputStream, type);
    }
    catch (IOException exception)
    {
      throw new Values.CacheException("Cannot read the cached " + resource, exception);
    }
  }

  private <T> T parse(byte[] body, Class<T> type)
  {
    try
    {
      return mapper.readValue(body, type);
    }
    catch (IOException exception)
    {
      throw new WebServiceClient.CallException("Unexpected answer", exception, 0);
    }
  }

  /**
   * @return the "error" text of the body of a refused call, else its message
   */
  private String errorOf(WebServiceClient.CallException exception)
  {
    try
    {
      final String error = mapper.readTree(exception.getMessage()).path("error").textValue();
      return error == null ? exception.getMessage() : error;
    }
    catch (IOException ignored)
    {
      return exception.getMessage();
    }
  }

  /**
   * The non-null values, by name.
   */
  private static Map<String, String> params(String... namesAndValues)
  {
    final Map<String, String> params = new LinkedHashMap<>();
    for (int index = 0; index < namesAndValues.length; index += 2)
    {
      if (namesAndValues[index + 1] != null)
      {
        params.put(namesAndValues[index], namesAndValues[index + 1]);
      }
    }
    return params;
  }

  private static String encode(String value)
  {
    try
    {
      return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }
    catch (UnsupportedEncodingException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

}
