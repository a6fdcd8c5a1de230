// Stand-in for the droid4me framework: local broadcast listeners of components, and the loading intents.
package com.talvovel.droid4me.app;

import android.content.Intent;
import android.content.IntentFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class AppPublics
{

  /**
   * The local broadcast sent when a component annotated with {@link SendLoadingIntentAnnotation}
   * starts or stops retrieving its business objects.
   */
  public static final String UI_LOAD_ACTION = "com.talvovel.droid4me.action.UI_LOAD";

  /**
   * Boolean extra of {@link #UI_LOAD_ACTION}: true when the loading starts.
   */
  public static final String UI_LOAD_ACTION_LOADING_EXTRA = "loading";

  /**
   * String extra of {@link #UI_LOAD_ACTION}: the class name of the component.
   */
  public static final String UI_LOAD_ACTION_COMPONENT_EXTRA = "component";

  /**
   * Receives the local broadcasts matching its filter, on the UI thread, as long as its component lives.
   */
  public interface BroadcastListener
  {

    IntentFilter getIntentFilter();

    void onReceive(Intent intent);

  }

  /**
   * A Smartable component implementing it gets its listener registered when created and unregistered when
   * destroyed.
   */
  public interface BroadcastListenerProvider
  {

    BroadcastListener getBroadcastListener();

  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface SendLoadingIntentAnnotation
  {
  }

}
