/*
 * Jackson reads a user profile from JSON into one immutable User. It holds personal details,
 * trainer contact fields, a list of Voucher entries and a list of strings from "beta". Each field
 * is public and final and is set only by the annotated constructor, and unknown keys are skipped.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class User implements Serializable {

    public final String firstname;
    public final String lastname;
    public final String email;
    public final String phone;
    /**
     * Kept as the raw text of "date_of_birth"; no date parsing happens here, so its format is
     * whatever the JSON holds.
     */
    public final String dateOfBirth;
    public final String address;
    /**
     * A String rather than a number, so a postcode such as "01000" keeps its leading zero.
     */
    public final String zip;
    public final String city;
    public final String trainerName;
    public final String trainerFirstName;
    public final String trainerEmail;
    public final String trainerPhone;
    public final List<Voucher> vouchers;
    public final List<String> beta;

    /**
     * Each key maps to one parameter, e.g. "trainer_firstname" to trainerFirstName. Every field
     * here is an object type, so under Jackson defaults any key missing from the JSON leaves its
     * field null.
     */
    @JsonCreator
    public User(@JsonProperty("firstname") final String firstname,
                @JsonProperty("lastname") final String lastname,
                @JsonProperty("email") final String email,
                @JsonProperty("phone") final String phone,
                @JsonProperty("date_of_birth") final String dateOfBirth,
                @JsonProperty("address") final String address,
                @JsonProperty("zip") final String zip,
                @JsonProperty("city") final String city,
                @JsonProperty("trainer_name") final String trainerName,
                @JsonProperty("trainer_firstname") final String trainerFirstName,
                @JsonProperty("trainer_email") final String trainerEmail,
                @JsonProperty("trainer_phone") final String trainerPhone,
                @JsonProperty("vouchers") final List<Voucher> vouchers,
                @JsonProperty("beta") final List<String> beta) {

        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.phone = phone;
        this.dateOfBirth = dateOfBirth;
        this.address = address;
        this.zip = zip;
        this.city = city;
        this.trainerName = trainerName;
        this.trainerFirstName = trainerFirstName;
        this.trainerEmail = trainerEmail;
        this.trainerPhone = trainerPhone;
        this.vouchers = vouchers;
        this.beta = beta;
    }


    /**
     * One voucher with a description, an amount and an added value. All three are kept as strings,
     * with no number or date parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Voucher implements Serializable {

        public final String description;
        public final String amount;
        public final String added;

        @JsonCreator
        public Voucher(@JsonProperty("description") final String description,
                       @JsonProperty("amount") final String amount,
                       @JsonProperty("added") final String added) {

            this.description = description;
            this.amount = amount;
            this.added = added;
        }

    }

}
