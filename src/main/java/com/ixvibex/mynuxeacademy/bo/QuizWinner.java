/*
 * Jackson target for JSON whose "code" key is read into a single int. Other keys are ignored, and
 * a missing code gives 0 under default settings.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class QuizWinner implements Serializable {

    public final int code;

    @JsonCreator
    public QuizWinner(@JsonProperty("code") final int code) {
        this.code = code;
    }

}
