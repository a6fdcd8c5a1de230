/*
 * Jackson reads quiz JSON into immutable objects. Quiz wraps a QuizContent from the "data" key and
 * an error string. QuizContent holds the quiz texts, media strings and a list of Question entries,
 * and each Question has four answer strings and a "good" number. Every class skips unknown JSON
 * keys, and its state lives in public final fields set only through the annotated constructors.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Quiz implements Serializable {

    /**
     * Fixed int codes for a quiz outcome: Winner.value is 1 and Lost.value is 0. The JSON
     * constructors here never use this enum.
     */
    public static enum QuizResult {
        Winner(1),
        Lost(0);

        public final int value;

        QuizResult(final int value) {
            this.value = value;
        }

    }

    public final QuizContent content;
    public final String error;

    /**
     * Jackson calls this with the "data" and "error" keys. Under default settings a missing key
     * leaves its field null, so content may be null.
     */
    @JsonCreator
    public Quiz(@JsonProperty("data") final QuizContent content, @JsonProperty("error") final String error) {
        this.content = content;
        this.error = error;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class QuizContent implements Serializable {

        public final int id;
        public final String title;
        public final String image;
        public final String buttonOk;
        public final String confirmation;
        public final String button1;
        public final String button2;
        public final String video;
        public final String introVideo;
        /**
         * Stored as passed, with no copy, so final fixes the reference but not the list's
         * contents.
         */
        public final List<Question> questions;
        public final String winText;
        public final String superWinText;
        public final String loseText;

        /**
         * Maps the JSON's own key names onto English fields, e.g. "titre" to title, "bouton" to
         * buttonOk and "intro_video" to introVideo. Under Jackson defaults a missing "id" becomes
         * 0, while missing strings and a missing questions list become null.
         */
        @JsonCreator
        public QuizContent(@JsonProperty("id") final int id,
                           @JsonProperty("titre") final String title,
                           @JsonProperty("image") final String image,
                           @JsonProperty("bouton") final String buttonOk,
                           @JsonProperty("confirmation") final String confirmation,
                           @JsonProperty("bouton1") final String button1,
                           @JsonProperty("bouton2") final String button2,
                           @JsonProperty("video") final String video,
                           @JsonProperty("intro_video") final String introVideo,
                           @JsonProperty("questions") final List<Question> questions,
                           @JsonProperty("win_text") final String winText,
                           @JsonProperty("superwin_text") final String superWinText,
                           @JsonProperty("lose_text") final String loseText) {

            this.id = id;
            this.title = title;
            this.image = image;
            this.buttonOk = buttonOk;
            this.confirmation = confirmation;
            this.button1 = button1;
            this.button2 = button2;
            this.video = video;
            this.introVideo = introVideo;
            this.questions = questions;
            this.winText = winText;
            this.superWinText = superWinText;
            this.loseText = loseText;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Question implements Serializable {

            public final String question;
            public final String response1;
            public final String response2;
            public final String response3;
            public final String response4;

            /**
             * Read from the "good" key as a plain int; if that key is absent it reads as 0 under
             * Jackson defaults.
             */
            public final int good;

            /**
             * Private, so apart from Jackson's reflection only code inside Quiz can build a
             * Question. The keys "reponse1" to "reponse4" fill response1 to response4 in order.
             */
            @JsonCreator
            private Question(@JsonProperty("question") final String question,
                             @JsonProperty("reponse1") final String response1,
                             @JsonProperty("reponse2") final String response2,
                             @JsonProperty("reponse3") final String response3,
                             @JsonProperty("reponse4") final String response4,
                             @JsonProperty("good") final int good) {

                this.question = question;
                this.response1 = response1;
                this.response2 = response2;
                this.response3 = response3;
                this.response4 = response4;

                this.good = good;
            }
        }

    }

}
