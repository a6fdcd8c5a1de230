/*
 * Drawer menu entry pairing a title with an int icon; both fields stay public and writable after
 * construction.
 */
package com.ixvibex.mynuxeacademy.bo;

import java.io.Serializable;

public final class DrawerMenuItem
    implements Serializable
{

  public String title;

  public int icon;

  public DrawerMenuItem(String title, int icon)
  {
    this.title = title;
    this.icon = icon;
  }

}
