/*
 * Maps a FAQ reply: the "data" array becomes a list of question entries, and "version" is kept
 * beside it. Each entry holds the strings under the question, reponse and image keys. Unknown keys
 * are skipped.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Faq
    implements Serializable
{

  @JsonCreator
  public Faq(@JsonProperty("data") List<Data> dataList, @JsonProperty("version") String version)
  {
    this.dataList = dataList;
    this.version = version;
  }

  public final List<Data> dataList;

  public final String version;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Data
      implements Serializable
  {
    @JsonCreator
    public Data(@JsonProperty("question") String question, @JsonProperty("reponse") String reponse, @JsonProperty("image") String image)
    {
      this.question = question;
      this.reponse = reponse;
      this.image = image;
    }

    public final String question;
    public final String reponse;
    public final String image;

    /**
     * Equality compares question and reponse only, with two nulls counting as equal, so image
     * plays no part: entries ("A", "B", "x.png") and ("A", "B", "y.png") are equal.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      Data data = (Data) o;

      if (question != null ? !question.equals(data.question) : data.question != null)
      {
        return false;
      }
      return reponse != null ? reponse.equals(data.reponse) : data.reponse == null;

    }

    @Override
    public int hashCode()
    {
      // Uses the same two fields as equals, so equal entries hash alike; for example question "A"
      // (hash 65) and a null reponse give 31 * 65 + 0 = 2015.
      int result = question != null ? question.hashCode() : 0;
      result = 31 * result + (reponse != null ? reponse.hashCode() : 0);
      return result;
    }
  }
}
