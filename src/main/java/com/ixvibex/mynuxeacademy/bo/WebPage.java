/*
 * Jackson reads page JSON into WebPage, whose Data from the "data" key carries a title and a
 * content string. Both classes skip unknown keys and hold their values in public final fields.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WebPage implements Serializable {

    public final Data data;

    @JsonCreator
    public WebPage(@JsonProperty("data") final Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Data implements Serializable {

        public final String title;
        public final String content;

        /**
         * A missing "title" or "content" key leaves that field null.
         */
        public Data(@JsonProperty("title") final String title, @JsonProperty("content") final String content) {
            this.title = title;
            this.content = content;
        }
    }
}
