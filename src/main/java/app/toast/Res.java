package app.toast;

import com.ixvibex.mynuxeacademy.R;

/**
 * The resources {@link CustomToast} reads, taken from the application's own resources.
 */
final class Res
{

  static final class Color2
  {

    static final int white = R.color.white;

  }

  static final class Layout
  {

    static final int toast_base = R.layout.toast_base;

  }

  static final class Id
  {

    static final int text_view_toast_main = R.id.text_view_toast_main;

    static final int image_view_toast_icon_left = R.id.image_view_toast_icon_left;

    static final int image_view_toast_icon_right = R.id.image_view_toast_icon_right;

  }

  static final class Drawable2
  {

    static final int background_toast_blue = R.drawable.background_toast_blue;

  }

  private Res()
  {
  }

}
