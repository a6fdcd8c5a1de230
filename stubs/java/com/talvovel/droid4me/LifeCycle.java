// Stand-in for the droid4me framework: the life cycle every Smartable activity and fragment goes through.
package com.talvovel.droid4me;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The steps of a component: its views are retrieved, its business objects are retrieved (on a worker
 * thread under {@link BusinessObjectsRetrievalAsynchronousPolicy}), then its views are filled and
 * synchronized on the UI thread.
 */
public interface LifeCycle
{

  /**
   * Thrown when the business objects of a component cannot be retrieved.
   */
  class BusinessObjectUnavailableException
      extends Exception
  {

    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

    public BusinessObjectUnavailableException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * On a component class (and its subclasses), {@link #onRetrieveBusinessObjects()} runs on a worker
   * thread instead of the UI thread.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  @interface BusinessObjectsRetrievalAsynchronousPolicy
  {
  }

  void onRetrieveDisplayObjects();

  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  void onFulfillDisplayObjects();

  void onSynchronizeDisplayObjects();

  /**
   * Retrieves the business objects again when asked, then synchronizes the display on the UI thread
   * and runs {@code onOver}; {@link #onFulfillDisplayObjects()} is not run.
   *
   * @param immediately when false, the work starts once the UI thread is done with its current task
   */
  void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately);

}
