/*
 * Immutable news entry holding a title, a description, an int image value and a click listener,
 * all set by the constructor.
 */
package com.ixvibex.mynuxeacademy.bo;

import com.ixvibex.mynuxeacademy.wrapper.NewsOfTheMomentWrappers;

import java.io.Serializable;

public final class NewsOfTheMomentItem
    implements Serializable
{

  public final String title;

  public final String description;

  public final int image;

  /**
   * Java serialization of an item also writes this listener, so serializing fails unless the
   * listener is null or serializable.
   */
  public final NewsOfTheMomentWrappers.OnNewsClickListener onNewsClickListener;

  public NewsOfTheMomentItem(String title, String description, int image, NewsOfTheMomentWrappers.OnNewsClickListener onNewsClickListener)
  {
    this.title = title;
    this.description = description;
    this.image = image;
    this.onNewsClickListener = onNewsClickListener;
  }

}
