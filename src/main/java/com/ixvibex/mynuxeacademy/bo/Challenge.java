/*
 * Maps a challenges reply: the "data" array becomes a list of Data entries, and "version" is kept
 * beside it. Each Data entry holds one challenge's fields, all final and set once from the JSON
 * keys named on the constructor parameters. Unknown keys are skipped at both levels.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Challenge
    implements Serializable
{

  public final List<Data> dataList;

  public final String version;

  @JsonCreator
  public Challenge(@JsonProperty("data") List<Data> dataList, @JsonProperty("version") String version)
  {
    this.dataList = dataList;
    this.version = version;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Data
      implements Serializable
  {

    public final int id;

    public final String nom;

    public final String description;

    public final String date;

    /**
     * As a primitive, this field is false when the key is missing, just as id is 0 in that case.
     */
    public final boolean participation;

    public final String image;

    public final String text;

    public final String url;

    public final String error;

    /**
     * The parameters take url before text, but the assignments go by name, so each key still lands
     * in its own field.
     */
    public Data(@JsonProperty("id") int id, @JsonProperty("nom") String nom, @JsonProperty("description") String description, @JsonProperty("date") String date,
                @JsonProperty("participation") boolean participation, @JsonProperty("image") String image, @JsonProperty("url") String url, @JsonProperty("text") String text,
                @JsonProperty("error") String error)
    {
      this.id = id;
      this.nom = nom;
      this.description = description;
      this.date = date;
      this.participation = participation;
      this.image = image;
      this.text = text;
      this.url = url;
      this.error = error;
    }
  }
}
