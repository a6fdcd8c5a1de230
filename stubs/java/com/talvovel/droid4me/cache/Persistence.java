// Stand-in for the droid4me framework: numbered stores of streams keyed by URI, of the implementation class
// and in the directories the application configures.
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business;

public abstract class Persistence
{

  /**
   * The storage directory of each instance.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  public static int INSTANCES_COUNT;

  /**
   * The class of the instances, with a public (String storageDirectoryPath, int instanceIndex) constructor.
   */
  public static String IMPLEMENTATION_FQN;

  private static Persistence[] instances;

  /**
   * The configuration the instances were created from.
   */
  private static String[] instancesPaths;

  /**
   * @param position below {@link #INSTANCES_COUNT}
   */
  public static synchronized Persistence getInstance(int position)
  {
    // A new configuration (a new application) gets new instances
    if (instances == null || instancesPaths != CACHE_DIRECTORY_PATHS)
    {
      instances = new Persistence[INSTANCES_COUNT];
      instancesPaths = CACHE_DIRECTORY_PATHS;
    }
    if (instances[position] == null)
    {
      try
      {
        instances[position] = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class)
            .newInstance(CACHE_DIRECTORY_PATHS[position], position);
      }
      catch (ReflectiveOperationException exception)
      {
        throw new IllegalStateException("Cannot create the persistence instance " + position, exception);
      }
    }
    return instances[position];
  }

  /**
   * @return the stored stream and its date, or null when nothing is stored under the URI
   */
  public abstract Business.InputAtom extractInputStream(String uri);

  /**
   * Reads the stream of the atom to its end, closes it and stores its bytes with its date under the URI.
   *
   * @return a new atom whose stream reads the stored bytes, or null when the stream could not be read
   */
  public abstract Business.InputAtom flushInputStream(String uri, Business.InputAtom inputAtom);

}
