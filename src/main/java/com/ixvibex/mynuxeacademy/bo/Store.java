/*
 * Jackson reads store JSON whose "data" key is a list. Each Data entry pairs a "limite" string
 * with a list of Product entries read from "produits". All three classes skip unknown keys and
 * keep their values in public final fields.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Store implements Serializable {

    /**
     * Stored as passed; an absent "data" key gives null rather than an empty list.
     */
    public final List<Data> dataList;

    @JsonCreator
    public Store(@JsonProperty("data") List<Data> dataList) {
        this.dataList = dataList;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Data implements Serializable {

        /**
         * Kept as a raw string; nothing here parses or compares it.
         */
        public final String limite;

        public final List<Product> productList;

        public Data(@JsonProperty("limite") final String limite, @JsonProperty("produits") final List<Product> productList) {
            this.limite = limite;
            this.productList = productList;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Product implements Serializable {

            public final String nom;
            public final int etoiles;
            public final String description;
            public final String image;
            public final int id;
            public final int type;

            /**
             * Under Jackson defaults the int keys "etoiles", "id" and "type" read as 0 when
             * absent, and absent string keys read as null.
             */
            public Product(@JsonProperty("nom") final String nom,
                           @JsonProperty("etoiles") final int etoiles,
                           @JsonProperty("description") final String description,
                           @JsonProperty("image") final String image,
                           @JsonProperty("id") final int id,
                           @JsonProperty("type") final int type) {
                this.nom = nom;
                this.etoiles = etoiles;
                this.description = description;
                this.image = image;
                this.id = id;
                this.type = type;
            }
        }

    }

}
