/*
 * Holds the single error string of an API error reply, which Jackson reads through the annotated
 * constructor while skipping any other keys.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class APIErrorMessage
    implements Serializable
{

  public final String error;

  @JsonCreator
  public APIErrorMessage(@JsonProperty("error") String error)
  {
    this.error = error;
  }
}
