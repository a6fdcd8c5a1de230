/*
 * Maps a meetings reply: the "data" array becomes the meeting list, and "version" is kept beside
 * it. Each Meeting holds a date string and an int duration. Unknown keys are skipped.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MeetingsData
    implements Serializable
{

  public final List<Meeting> meetings;

  public final String version;

  @JsonCreator
  public MeetingsData(@JsonProperty("data") List<Meeting> meetings, @JsonProperty("version") String version)
  {
    this.meetings = meetings;
    this.version = version;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Meeting
      implements Serializable
  {

    public final String date;

    /**
     * As a primitive, this field is 0 when the key is missing.
     */
    public final int duration;

    @JsonCreator
    public Meeting(@JsonProperty("date") String date, @JsonProperty("duration") int duration)
    {
      this.date = date;
      this.duration = duration;
    }
  }
}
