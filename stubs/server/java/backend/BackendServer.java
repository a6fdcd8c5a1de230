// Stand-in of the app's backend (the real server can't be had): a small HTTP server on the JDK's HttpServer.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps in memory what the app sends (accounts, sessions, profile and picture, scores, quiz results, challenge
 * participations, store balances) and serves its content from the JSON files of stubs/server/data (class-path folder
 * {@code backend/}). It listens on the loopback interface only.
 * <p>
 * Seeded demo accounts (data/accounts.json): region FR: e-mail {@code demo@nuxe.test}, password {@code demo1234};
 * other regions: name {@code Anna}, surname {@code Muller}, code {@code 4321}, e-mail {@code anna@nuxe.test}. Selling
 * points accepted at registration, each with its trainer, whom a new account gets: {@code PH75001}, {@code PH69002}.
 * <p>
 * Run: {@code BackendServer.main({"8089"})} (0 = a free port); tests: {@link #start(int)} and {@link #stop()}.
 */
public final class BackendServer
{

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Stars earned by a challenge participation and by a won quiz. */
  private static final int PARTICIPATION_POINTS = 10, QUIZ_POINTS = 10;

  private static HttpServer server;

  private static final Map<String, ObjectNode> accounts = new HashMap<>();

  private static final Map<String, String> tokens = new HashMap<>();

  private static final Map<String, byte[]> pictures = new HashMap<>();

  /** The selling points accepted at registration, each with its trainer. */
  private static JsonNode sellingPoints;

  /** Starts the server on the loopback interface ({@code port} 0 = a free port) and returns its port. */
  public static synchronized int start(int port)
      throws IOException
  {
    stop();
    final JsonNode seed = load("accounts.json");
    accounts.clear();
    tokens.clear();
    pictures.clear();
    for (final JsonNode account : seed.get("accounts"))
    {
      accounts.put(account.get("id").asText(), (ObjectNode) account);
    }
    sellingPoints = seed.get("selling_points");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", BackendServer::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public static synchronized void stop()
  {
    if (server != null)
    {
      server.stop(0);
      server = null;
    }
  }

  public static void main(String[] args)
      throws IOException
  {
    final int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
  }

  private static final class Reply
  {
    final int status;

    final Object body;

    Reply(int status, Object body)
    {
      this.status = status;
      this.body = body;
    }
  }

  private static void handle(HttpExchange exchange)
      throws IOException
  {
    Reply reply;
    try
    {
      final Map<String, Object> params = new HashMap<>();
      readParameters(exchange.getRequestURI().getRawQuery(), params);
      final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      final byte[] body = exchange.getRequestBody().readAllBytes();
      if (contentType != null && contentType.startsWith("multipart/form-data"))
      {
        readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
      }
      else
      {
        readParameters(new String(body, StandardCharsets.UTF_8), params);
      }
      synchronized (BackendServer.class)
      {
        reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), params,
            "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
      }
    }
    catch (RuntimeException exception)
    {
      exception.printStackTrace();
      reply = error(500, "Server error");
    }
    final byte[] bytes = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
        : MAPPER.writeValueAsBytes(reply.body);
    exchange.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] == false ? "application/json; charset=utf-8"
        : exchange.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg"
        : bytes.length > 1 && bytes[1] == 'P' ? "image/png" : "image/jpeg");
    exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      output.write(bytes);
    }
  }

  private static Reply route(String method, String[] path, Map<String, Object> params, String base)
      throws IOException
  {
    // "POST quiz/7/result" is routed as "POST quiz/*/result", with the 7 as id
    String route = method + " ", id = null;
    for (int index = 1; index < path.length; index++)
    {
      final boolean number = path[index].matches("-?\\d+");
      id = number ? path[index] : id;
      route += (index > 1 ? "/" : "") + (number ? "*" : path[index]);
    }
    final String resource = path.length > 1 ? path[1] : "", name = path.length > 2 ? path[2] : "", lang = text(params, "lang");
    switch (method + " " + resource)
    {
      case "POST login":
        return login(params);
      case "POST account":
        return createAccount(params);
      case "POST password":
        return resetPassword(params);
      case "GET images":
      case "GET sounds":
        final InputStream input = BackendServer.class.getResourceAsStream("/backend/" + resource + "/" + name);
        return input == null ? error(404, "Not found") : new Reply(200, input.readAllBytes());
      case "GET pictures":
        return pictures.containsKey(name) ? new Reply(200, pictures.get(name)) : error(404, "Not found");
    }
    final ObjectNode account = accounts.get(text(params, "userId"));
    if (account == null)
    {
      return error(401, "Unknown user");
    }
    if ("GET html".equals(method + " " + resource))
    {
      final JsonNode page = load("pages.json").get(name);
      return page == null ? error(404, "Unknown page") : ok(MAPPER.createObjectNode().set("data", page), base);
    }
    final ObjectNode user = (ObjectNode) account.get("user");
    final String userId = account.get("id").asText();
    final boolean tokenValid = userId.equals(tokens.get(text(params, "token")));
    switch (route)
    {
      case "GET session":
        return ok(MAPPER.createObjectNode().put("valid", tokenValid), base);
      case "GET user":
        return tokenValid ? ok(user, base) : error(401, "Invalid session");
      case "GET catalog":
        return tokenValid ? ok(load("catalog.json"), base) : error(401, "Invalid session");
      case "GET faq":
        return ok(load("faq.json"), base);
      case "PUT user":
        if (tokenValid == false)
        {
          return error(401, "Invalid session");
        }
        for (final String field : new String[] { "address", "zip", "city", "phone" })
        {
          user.put(field, text(params, field));
        }
        return new Reply(204, null);
      case "POST user/password":
        if (tokenValid == false)
        {
          return error(401, "Invalid session");
        }
        if (account.path("password").asText().equals(text(params, "oldPassword")) == false)
        {
          return error(403, "Wrong password");
        }
        account.put("password", text(params, "newPassword"));
        return new Reply(204, null);
      case "GET user/picture":
        return ok(MAPPER.createObjectNode().put("url", pictures.containsKey(userId) ? base + "pictures/" + userId + "?v=" + pictures.get(userId).length : null), base);
      case "POST user/picture":
        if (params.get("picture") instanceof byte[] == false)
        {
          return error(400, "No picture");
        }
        pictures.put(userId, (byte[]) params.get("picture"));
        return new Reply(204, null);
      case "GET ranks":
        return ranks(account, base);
      case "GET store":
        return ok(load("store.json"), base);
      case "POST store/products/*/choice":
        return chooseProduct(account, id, lang);
      case "GET challenges":
        return challenges(account, base);
      case "POST challenges/*/participation":
        return participate(account, id, params, lang);
      case "GET quiz":
        return quiz(account, lang, base);
      case "POST quiz/*/result":
        return quizResult(account, id, params);
      case "GET meetings":
        return meetings(account);
      case "POST game-modules/*/start":
        account.withObjectProperty("modules").put(id, account.withObjectProperty("modules").path(id).asInt() + 1);
        return new Reply(204, null);
      case "POST scores":
        return score(account, params);
      default:
        return error(404, "Unknown resource " + route);
    }
  }

  private static Reply login(Map<String, Object> params)
  {
    final boolean france = "FR".equals(text(params, "region"));
    final ObjectNode account = accountByEmail(text(params, "email"));
    if (account == null)
    {
      return error(401, "Bad credentials");
    }
    final JsonNode user = account.get("user");
    final boolean granted = france ? account.has("password") && account.get("password").asText().equals(text(params, "password"))
        : account.has("code") && account.get("code").asText().equals(text(params, "code"))
            && user.path("firstname").asText().equalsIgnoreCase(text(params, "firstname"))
            && user.path("lastname").asText().equalsIgnoreCase(text(params, "lastname"));
    if (granted == false)
    {
      return error(401, "Bad credentials");
    }
    final String token = UUID.randomUUID().toString();
    tokens.put(token, account.get("id").asText());
    final ObjectNode login = MAPPER.createObjectNode().put("user_id", account.get("id").asText()).put("session_token", token)
        .put("user_name", user.path("firstname").asText() + " " + user.path("lastname").asText());
    login.set("scores", account.withArray("scores"));
    login.set("beta", user.path("beta"));
    return new Reply(200, login);
  }

  private static Reply createAccount(Map<String, Object> params)
  {
    final String email = text(params, "email");
    if (accountByEmail(email) != null)
    {
      return error(409, "fr".equals(text(params, "lang")) ? "Un compte existe déjà pour l'adresse " + email + "."
          : "An account already exists for " + email + ".");
    }
    if (sellingPoints.has(text(params, "sellingPoint")) == false)
    {
      return error(422, "Unknown selling point");
    }
    final String id = String.valueOf(accounts.size() + 1);
    final ObjectNode account = MAPPER.createObjectNode().put("id", id).put("region", "FR").put("password", text(params, "password"))
        .put("selling_point", text(params, "sellingPoint")).put("points", 0);
    // the account gets the trainer of its selling point
    account.putObject("user").<ObjectNode>setAll((ObjectNode) sellingPoints.get(text(params, "sellingPoint")))
        .put("firstname", text(params, "firstname")).put("lastname", text(params, "lastname")).put("email", email).putArray("beta");
    accounts.put(id, account);
    final String token = UUID.randomUUID().toString();
    tokens.put(token, id);
    return new Reply(200, MAPPER.createObjectNode().put("session_token", token).put("user_id", id));
  }

  private static Reply resetPassword(Map<String, Object> params)
  {
    final ObjectNode account = accountByEmail(text(params, "email"));
    if (account == null || account.has("password") == false)
    {
      return error(404, "Unknown e-mail");
    }
    final String password = UUID.randomUUID().toString().substring(0, 8);
    account.put("password", password);
    // The mail the real backend would send
    System.out.println("Mail to " + text(params, "email") + ": your new password is " + password);
    return new Reply(204, null);
  }

  /** The account of that e-mail (the e-mails are unique, whatever their case), null when there is none. */
  private static ObjectNode accountByEmail(String email)
  {
    for (final ObjectNode account : accounts.values())
    {
      if (account.get("user").path("email").asText().equalsIgnoreCase(email))
      {
        return account;
      }
    }
    return null;
  }

  private static Reply ranks(ObjectNode account, String base)
      throws IOException
  {
    final JsonNode definition = load("ranks.json");
    int max = 1;
    for (final ObjectNode other : accounts.values())
    {
      max = Math.max(max, other.path("points").asInt());
    }
    final int points = account.path("points").asInt();
    final ObjectNode data = MAPPER.createObjectNode().put("user_points", points).put("user_points_vs_max", (float) points / max);
    final ArrayNode rankings = data.putArray("rankings");
    for (final JsonNode ranking : definition.get("rankings"))
    {
      // Every account of the scope, by points, best first
      final List<Integer> scores = new ArrayList<>();
      for (final ObjectNode other : accounts.values())
      {
        if ("all".equals(ranking.path("scope").asText()) || other.path("region").asText().equals(account.path("region").asText()))
        {
          scores.add(other.path("points").asInt());
        }
      }
      scores.sort((first, second) -> second - first);
      final int rank = scores.indexOf(points) + 1;
      rankings.addObject().put("ranking_title", ranking.path("title").asText()).put("nb_participants", scores.size())
          .put("ranking_image_type", Math.min(rank, 3)).put("first_nb_points", scores.get(0))
          .put("second_nb_points", scores.size() > 1 ? scores.get(1) : 0).put("user_rank", rank);
    }
    final ObjectNode rank = MAPPER.createObjectNode();
    rank.set("data", data);
    rank.set("version", definition.path("version"));
    return ok(rank, base);
  }

  private static Reply chooseProduct(ObjectNode account, String productId, String lang)
      throws IOException
  {
    for (final JsonNode category : load("store.json").get("data"))
    {
      for (final JsonNode product : category.get("produits"))
      {
        if (product.path("id").asText().equals(productId))
        {
          final int price = product.path("etoiles").asInt(), balance = account.path("points").asInt();
          if (balance < price)
          {
            return new Reply(200, MAPPER.createObjectNode().put("error", "fr".equals(lang)
                ? "Il vous faut " + price + " étoiles pour ce choix, vous en avez " + balance + "."
                : "This choice costs " + price + " stars, you have " + balance + "."));
          }
          account.put("points", balance - price);
          return new Reply(204, null);
        }
      }
    }
    return new Reply(200, MAPPER.createObjectNode().put("error", "fr".equals(lang) ? "Produit inconnu." : "Unknown product."));
  }

  private static Reply challenges(ObjectNode account, String base)
      throws IOException
  {
    final JsonNode challenges = load("challenges.json");
    for (final JsonNode challenge : challenges.get("data"))
    {
      ((ObjectNode) challenge).put("participation", account.withObjectProperty("challenges").has(challenge.path("id").asText()));
    }
    return ok(challenges, base);
  }

  private static Reply participate(ObjectNode account, String challengeId, Map<String, Object> params, String lang)
      throws IOException
  {
    boolean known = false;
    for (final JsonNode challenge : load("challenges.json").get("data"))
    {
      known |= challenge.path("id").asText().equals(challengeId);
    }
    if (known == false || params.get("image") instanceof byte[] == false)
    {
      return error(400, "fr".equals(lang) ? "Défi ou photo manquant." : "Missing challenge or photo.");
    }
    if (account.withObjectProperty("challenges").has(challengeId))
    {
      return error(409, "fr".equals(lang) ? "Vous avez déjà participé à ce défi." : "You already took part in this challenge.");
    }
    account.withObjectProperty("challenges").putObject(challengeId);
    account.put("points", account.path("points").asInt() + PARTICIPATION_POINTS);
    return new Reply(204, null);
  }

  private static Reply quiz(ObjectNode account, String lang, String base)
      throws IOException
  {
    final JsonNode quiz = load("quiz.json");
    if (quiz.path("lang").asText().equals(lang) == false)
    {
      return new Reply(200, MAPPER.createObjectNode().put("error", "No quiz available"));
    }
    if (account.withObjectProperty("quizzes").has(quiz.path("data").path("id").asText()))
    {
      return new Reply(200, MAPPER.createObjectNode().put("error", "Player has already played"));
    }
    return ok(quiz, base);
  }

  private static Reply quizResult(ObjectNode account, String quizId, Map<String, Object> params)
  {
    // Idempotent: a retried result gets the code of the first one
    if (account.withObjectProperty("quizzes").has(quizId) == false)
    {
      final boolean winner = "1".equals(text(params, "result"));
      boolean firstWinner = winner;
      for (final ObjectNode other : accounts.values())
      {
        firstWinner &= other.withObjectProperty("quizzes").path(quizId).path("code").asInt(-1) != 1;
      }
      account.withObjectProperty("quizzes").putObject(quizId).put("code", firstWinner ? 1 : winner ? 0 : 2);
      if (winner)
      {
        account.put("points", account.path("points").asInt() + QUIZ_POINTS);
      }
    }
    return new Reply(200, MAPPER.createObjectNode().put("code", account.withObjectProperty("quizzes").get(quizId).get("code").asInt()));
  }

  private static Reply meetings(ObjectNode account)
  {
    // Seeded as days from today and an hour, answered as Unix seconds
    final ObjectNode meetings = MAPPER.createObjectNode().put("version", "1");
    final ArrayNode data = meetings.putArray("data");
    for (final JsonNode meeting : account.withArray("meetings"))
    {
      final long date = LocalDate.now().plusDays(meeting.path("in_days").asInt()).atTime(meeting.path("hour").asInt(), 0)
          .atZone(ZoneId.systemDefault()).toEpochSecond();
      data.addObject().put("date", String.valueOf(date)).put("duration", meeting.path("duration").asInt());
    }
    return new Reply(200, meetings);
  }

  private static Reply score(ObjectNode account, Map<String, Object> params)
  {
    final int module = Integer.parseInt(text(params, "themeId")), game = Integer.parseInt(text(params, "gameId"));
    final Iterator<JsonNode> scores = account.withArray("scores").elements();
    while (scores.hasNext())
    {
      final JsonNode score = scores.next();
      if (score.path("module_id").asInt() == module && score.path("game_id").asInt() == game)
      {
        scores.remove();
      }
    }
    account.withArray("scores").addObject().put("module_id", module).put("game_id", game).put("score", Integer.parseInt(text(params, "score")));
    return new Reply(204, null);
  }

  /** A data file; image paths "{base}" point at this server. */
  private static JsonNode load(String name)
      throws IOException
  {
    try (InputStream stream = BackendServer.class.getResourceAsStream("/backend/" + name))
    {
      return MAPPER.readTree(stream);
    }
  }

  private static Reply ok(JsonNode node, String base)
      throws IOException
  {
    final JsonNode answer = MAPPER.readTree(MAPPER.writeValueAsString(node).replace("{base}", base));
    ((ObjectNode) answer).remove("_comment");
    return new Reply(200, answer);
  }

  private static Reply error(int status, String message)
  {
    return new Reply(status, MAPPER.createObjectNode().put("error", message));
  }

  private static String text(Map<String, Object> params, String name)
  {
    return params.get(name) instanceof String == false ? null : (String) params.get(name);
  }

  private static void readParameters(String encoded, Map<String, Object> params)
  {
    if (encoded == null || encoded.isEmpty())
    {
      return;
    }
    for (final String pair : encoded.split("&"))
    {
      final int equals = pair.indexOf('=');
      if (equals > 0)
      {
        params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
  }

  /** Text parts become strings, file parts (with a filename) byte arrays. */
  private static void readMultipart(byte[] body, String boundary, Map<String, Object> params)
  {
    // With a CRLF in front, every part starts after "CRLF--boundary CRLF"; the last delimiter is followed by "--"
    final byte[] data = new byte[body.length + 2];
    data[0] = '\r';
    data[1] = '\n';
    System.arraycopy(body, 0, data, 2, body.length);
    final byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(data, delimiter, 0);
    while (start >= 0 && start + delimiter.length + 2 <= data.length && data[start + delimiter.length] != '-')
    {
      final int headersStart = start + delimiter.length + 2;
      final int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      final int end = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
      if (end < 0)
      {
        return;
      }
      final String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
      final int nameIndex = headers.indexOf("name=\"") + 6;
      final String name = headers.substring(nameIndex, headers.indexOf('"', nameIndex));
      final byte[] value = Arrays.copyOfRange(data, headersEnd + 4, end);
      params.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
      start = end;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int index = from; index <= data.length - pattern.length; index++)
    {
      for (int position = 0; position < pattern.length; position++)
      {
        if (data[index + position] != pattern[position])
        {
          continue outer;
        }
      }
      return index;
    }
    return -1;
  }

}
