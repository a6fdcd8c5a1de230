/*
 * Jackson reads ranking JSON into nested immutable objects. Rank holds a version string and a Data
 * read from "data". Data holds the user's points, a float ratio and a list of Ranking rows read
 * from "rankings". Each class skips unknown keys and exposes its values as public final fields.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Rank implements Serializable {

    public final Data data;
    public final String version;

    @JsonCreator
    public Rank(@JsonProperty("data") final Data data, @JsonProperty("version") final String version) {
        this.data = data;
        this.version = version;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Data implements Serializable {

        public final int userPoints;
        
        /**
         * Read as a float from "user_points_vs_max"; nothing here checks its range or ties it to
         * userPoints.
         */
        public final float userPointsVsMax;

        /**
         * Filled from the "rankings" key and stored as given; it is null if that key is missing.
         */
        public final List<Ranking> rankingList;

        public Data(@JsonProperty("user_points") final int userPoints, @JsonProperty("user_points_vs_max") final float userPointsVsMax, @JsonProperty("rankings") final List<Ranking> rankingList) {
            this.userPoints = userPoints;
            this.userPointsVsMax = userPointsVsMax;
            this.rankingList = rankingList;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Ranking implements Serializable {

            public final String rankingTitle;
            public final int nbParticipants;
            public final int rankingImageType;
            public final int firstNbPoints;
            public final int secondNbPoints;
            public final int userRank;

            /**
             * Maps snake_case keys to fields, e.g. "nb_participants" to nbParticipants and
             * "user_rank" to userRank. Under Jackson defaults each absent int key reads as 0, so a
             * real 0 can't be told apart from a missing value.
             */
            public Ranking(@JsonProperty("ranking_title") final String rankingTitle,
                           @JsonProperty("nb_participants") final int nbParticipants,
                           @JsonProperty("ranking_image_type") final int rankingImageType,
                           @JsonProperty("first_nb_points") final int firstNbPoints,
                           @JsonProperty("second_nb_points") final int secondNbPoints,
                           @JsonProperty("user_rank") final int userRank) {
                this.rankingTitle = rankingTitle;
                this.nbParticipants = nbParticipants;
                this.rankingImageType = rankingImageType;
                this.firstNbPoints = firstNbPoints;
                this.secondNbPoints = secondNbPoints;
                this.userRank = userRank;
            }
        }
    }

}
