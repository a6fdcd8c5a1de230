/*
 * Carries an error string from JSON. Unknown keys are skipped on reading, and when an instance is
 * written, a null error is left out because of NON_NULL.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Error
      implements Serializable
{

  public final String error;

  public Error(@JsonProperty("error") String error)
  {
    this.error = error;
  }

}
