package com.ixvibex.mynuxeacademy.bo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the products catalog.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Catalog
    implements Serializable
{
  // String key = category name | eg 'corps'
  public final Map<String, ProductCategory> categories = new HashMap<String, ProductCategory>();
  /**
   * This is the only top-level key bound to a field. Every other top-level key reaches
   * setOtherField.
   */
  public String version;

  /**
   * Writes each category back out as a top-level key named after its category.
   */
  @JsonAnyGetter
  public Map<String, ProductCategory> otherFields()
  {
    return categories;
  }

  /**
   * Each unmapped top-level JSON key becomes a category name. A repeated key replaces the category
   * stored earlier.
   */
  @JsonAnySetter
  public void setOtherField(String name, ProductCategory value)
  {
    categories.put(name, value);
  }

  /**
   * Represents a product category
   *
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class ProductCategory
      implements Serializable
  {
    // Category tagline
    public final String tagline;

    // Ranges included in current category
    public final List<Range> ranges;

    /**
     * The ranges list is null when the JSON has no "ranges" key.
     */
    @JsonCreator
    public ProductCategory(@JsonProperty("tagline") String tagline, @JsonProperty("ranges") List<Range> ranges)
    {
      this.tagline = tagline;
      this.ranges = ranges;
    }

    /**
     * Represents a product range
     *
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Range
        implements Serializable
    {

      // Range id | eg. 6
      public final int id;

      // Range title
      public final String title;

      // Range description
      public final String description;

      // Range color | eg. " #57 A7DE "
      public final String color;

      // Range visual URL
      public final String visual;

      // Range tagline
      public final String tagline;

      // Range visual URL for Android phones
      public final String visualAndroid;

      // Products of the range
      public final List<RangeItem> items;

      /**
       * Private, so instances come only from JSON binding. The primitive id falls back to 0 when
       * "range_id" is missing, under Jackson's default settings.
       */
      @JsonCreator
      private Range(@JsonProperty("range_id") int id, @JsonProperty("range_title") String title, @JsonProperty("range_description") String description,
                    @JsonProperty("range_color") String color, @JsonProperty("range_visual") String visual, @JsonProperty("range_tagline") String tagline,
                    @JsonProperty("range_visual_android") String visualAndroid, @JsonProperty("items") List<RangeItem> items)
      {
        this.id = id;
        this.title = title;
        this.description = description;
        this.color = color;
        this.visual = visual;
        this.tagline = tagline;
        this.visualAndroid = visualAndroid;
        this.items = items;
      }

      /**
       * Represents a product item
       *
       */
      @JsonIgnoreProperties(ignoreUnknown = true)
      public static final class RangeItem
          implements Serializable
      {
        // Product id | eg. " 33 "
        public final int id;

        // Product title
        public final String title;

        // Product subtitle | eg. " 50 ml "
        public final String subtitle;

        // Product skin type | eg. " mixed, oily "
        public final String skinType;

        // Patent nb | eg. " 3 "
        public final int patents;

        // Day or night product | eg. " false "
        public final boolean isNight;

        // Image URL in Catalogue's page
        public final String listVisual;

        // Scroll popup list description | eg. " Indication "
        public final String listDescription;

        // Product description in the popup
        public final String detailFirstline;

        // Product description, follow up
        public final String detailSecondline;

        // Product description, follow up
        public final String detailThirdline;

        // Main picture URL in popup
        public final String detailVisual;

        // Video / Mp3 if no video is present
        public final String detailVideo;

        // What is there to know   |   how to sell
        public final String detailWhatIsThereToKnow;
        public final String detailHowToSell;

        //Liste mp3 name
        public final String listname;

        //ordre mp3 list
        public final String order;

        //mp3
        public final String mp3;

        /**
         * Private, so instances come only from JSON binding. The JSON names, such as "item_ordre"
         * and "item_thirdline", must match the server exactly, and a missing key gives null for
         * Strings. Under Jackson's default settings, the ints become 0 and isNight becomes false.
         */
        @JsonCreator
        private RangeItem(@JsonProperty("item_id") int id, @JsonProperty("item_title") String title, @JsonProperty("item_subtitle") String subtitle,
                          @JsonProperty("item_skin_type") String skinType, @JsonProperty("item_patents") int patents, @JsonProperty("item_is_night") boolean isNight,
                          @JsonProperty("item_list_visual") String listVisual, @JsonProperty("item_list_description") String listDescription,
                          @JsonProperty("item_detail_firstline") String detailFirstline, @JsonProperty("item_detail_secondline") String detailSecondline,
                          @JsonProperty("item_thirdline") String detailThirdline, @JsonProperty("item_detail_visual") String detailVisual,
                          @JsonProperty("item_detail_video") String detailVideo,
                          @JsonProperty("item_detail_what_is_there_to_know") String detailWhatIsThereToKnow, @JsonProperty("item_detail_how_to_sell") String detailHowToSell,
                          @JsonProperty("item_listname") String listname, @JsonProperty("item_ordre") String order, @JsonProperty("item_mp3") String mp3)
        {
          this.id = id;
          this.title = title;
          this.subtitle = subtitle;
          this.skinType = skinType;
          this.patents = patents;
          this.isNight = isNight;
          this.listVisual = listVisual;
          this.listDescription = listDescription;
          this.detailFirstline = detailFirstline;
          this.detailSecondline = detailSecondline;
          this.detailThirdline = detailThirdline;
          this.detailVisual = detailVisual;
          this.detailVideo = detailVideo;
          this.detailWhatIsThereToKnow = detailWhatIsThereToKnow;
          this.detailHowToSell = detailHowToSell;
          this.listname = listname;
          this.order = order;
          this.mp3 = mp3;
        }
      }
    }
  }
}
