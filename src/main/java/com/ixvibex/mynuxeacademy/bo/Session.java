/*
 * Holds the "session_token" and "user_id" strings from JSON as public final fields. Unknown keys
 * are skipped, and a missing key leaves its field null.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Session implements Serializable {

    public final String sessionToken;
    public final String userId;

    @JsonCreator
    public Session(@JsonProperty("session_token") final String sessionToken,
                   @JsonProperty("user_id") final String userId) {
        this.sessionToken = sessionToken;
        this.userId = userId;
    }

}
