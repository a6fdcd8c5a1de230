/*
 * Parses a catalog JSON with Jackson's ObjectMapper and checks how it maps: version is read on its
 * own, and every other top-level key becomes an entry of categories, holding its ranges and items.
 */
package com.ixvibex.mynuxeacademy.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class CatalogTest
{

  @Test
  public void everyTopLevelKeyButTheVersionIsACategory()
      throws Exception
  {
    final String json = "{\"version\":\"7\","
        + "\"visage\":{\"tagline\":\"Visage\",\"ranges\":[{\"range_id\":6,\"range_tagline\":\"Rêve de miel\","
        + "\"items\":[{\"item_id\":33,\"item_title\":\"Baume\",\"item_is_night\":true}]}]},"
        + "\"corps\":{\"tagline\":\"Corps\"},"
        + "\"corps\":{\"tagline\":\"Corps et cheveux\"}}";

    final Catalog catalog = new ObjectMapper().readValue(json, Catalog.class);

    assertEquals("7", catalog.version);
    assertEquals(2, catalog.categories.size());
    final Catalog.ProductCategory.Range range = catalog.categories.get("visage").ranges.get(0);
    assertEquals(6, range.id);
    assertEquals(33, range.items.get(0).id);
    assertEquals(true, range.items.get(0).isNight);
    assertEquals("Corps et cheveux", catalog.categories.get("corps").tagline);
    // A category without ranges leaves the list null, not empty.
    assertNull(catalog.categories.get("corps").ranges);
  }

}
