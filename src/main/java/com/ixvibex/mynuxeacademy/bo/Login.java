/*
 * Maps the login reply into the user id, session token and user name strings, a list of scores and
 * a list of beta strings, all final and set once through the annotated constructor.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The result of the login web service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Login
    implements Serializable
{

  public final String userId;

  public final String sessionToken;

  public final String username;

  public final List<Score> scores;

  public final List<String> beta;

  @JsonCreator
  public Login(@JsonProperty("user_id") String userId, @JsonProperty("session_token") String sessionToken, @JsonProperty("user_name") String username, @JsonProperty("scores") List<Score> scores, @JsonProperty("beta") List<String> beta)
  {
    this.userId = userId;
    this.sessionToken = sessionToken;
    this.username = username;
    this.scores = scores;
    this.beta = beta;
  }

  /**
   * Each score ties a module id and a game id to one int score; any of the three is 0 when its key
   * is missing.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Score
    implements Serializable
  {

    public final int moduleId;
    public final int gameId;
    public final int score;

    @JsonCreator
    public Score(@JsonProperty("module_id") int moduleId, @JsonProperty("game_id") int gameId, @JsonProperty("score") int score)
    {
      this.moduleId = moduleId;
      this.gameId = gameId;
      this.score = score;
    }
  }
}
