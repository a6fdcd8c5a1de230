/*
 * Immutable contact list entry holding a title, an int image value and an onClickAction string,
 * all set once by the constructor.
 */
package com.ixvibex.mynuxeacademy.bo;

import java.io.Serializable;

public final class ContactListItem
    implements Serializable
{

  public final String title;

  public final int image;

  public final String onClickAction;

  public ContactListItem(String title, int image, String onClickAction)
  {
    this.title = title;
    this.image = image;
    this.onClickAction = onClickAction;
  }

}
