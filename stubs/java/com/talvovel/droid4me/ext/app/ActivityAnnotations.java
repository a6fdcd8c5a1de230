// Stand-in for the droid4me framework: the annotations telling the aggregates how to set up an activity or
// fragment.
package com.talvovel.droid4me.ext.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ActivityAnnotations
{

  /**
   * Applied when the activity is created: its content view, its toolbar as support action bar, and the
   * fragment shown in the container (unless one is already there).
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface ActivityAnnotation
  {

    int contentViewIdentifier() default -1;

    int toolbarIdentifier() default -1;

    /**
     * Object.class for none.
     */
    Class<?> fragmentClass() default Object.class;

    int fragmentContainerIdentifier() default -1;

  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface FragmentAnnotation
  {

    /**
     * The layout the fragment inflates as its view.
     */
    int layoutIdentifier();

    /**
     * When true, the fragment instance is retained across configuration changes.
     */
    boolean surviveOnConfigurationChanged() default false;

  }

}
