/*
 * Stand-in for Fabric: keeps the kits it is given by class (the first one of each class), so that static entry points such as
 * Crashlytics.setInt reach the started kit; it sends nothing.
 */
package io.fabric.sdk.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class Fabric
{

  private static final Fabric INSTANCE = new Fabric();

  private final Map<Class<?>, Kit> kits = new HashMap<>();

  public static Fabric with(Context context, Kit... kits)
  {
    synchronized (INSTANCE.kits)
    {
      for (final Kit kit : kits)
      {
        INSTANCE.kits.putIfAbsent(kit.getClass(), kit);
      }
    }
    return INSTANCE;
  }

  /**
   * @return the started kit of that class, or null when Fabric.with has not started one
   */
  public static <T extends Kit> T getKit(Class<T> kitClass)
  {
    synchronized (INSTANCE.kits)
    {
      return kitClass.cast(INSTANCE.kits.get(kitClass));
    }
  }

  private Fabric()
  {
  }

}
