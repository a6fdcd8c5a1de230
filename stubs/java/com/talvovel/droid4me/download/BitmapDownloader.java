// Stand-in for the droid4me framework: loads images into views off the UI thread, from a memory cache, the
// local store of the instructions or HTTP, and binds them through the given handler; a newer request for a
// view supersedes the pending one.
package com.talvovel.droid4me.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BitmapDownloader
{

  public static boolean IS_DEBUG_TRACE;

  /**
   * When true, the memory cache state is logged each time it is shrunk.
   */
  public static boolean IS_DUMP_TRACE;

  public static int INSTANCES_COUNT = 1;

  /**
   * Per instance: beyond this size, the least recently used bitmaps leave the memory cache...
   */
  public static long[] HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = { 3 * 1024 * 1024 };

  /**
   * ... until it is down to this size.
   */
  public static long[] LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = { 1024 * 1024 };

  private static final Logger log = LoggerFactory.getInstance("BitmapDownloader");

  /**
   * Looks images up in the local store.
   */
  private static final ThreadPoolExecutor preThreadPool = newThreadPool(2, "BitmapDownloader-pre");

  private static final ThreadPoolExecutor downloadThreadPool = newThreadPool(2, "BitmapDownloader-download");

  private static BitmapDownloader[] instances;

  public static void setPreThreadPoolSize(int size)
  {
    preThreadPool.setCorePoolSize(size);
  }

  public static void setDownloadThreadPoolSize(int size)
  {
    downloadThreadPool.setCorePoolSize(size);
  }

  public static BitmapDownloader getInstance()
  {
    return getInstance(0);
  }

  /**
   * @param position below {@link #INSTANCES_COUNT}
   */
  public static synchronized BitmapDownloader getInstance(int position)
  {
    if (instances == null || instances.length != INSTANCES_COUNT)
    {
      instances = new BitmapDownloader[INSTANCES_COUNT];
    }
    if (instances[position] == null)
    {
      instances[position] = new BitmapDownloader(position);
    }
    return instances[position];
  }

  private static ThreadPoolExecutor newThreadPool(int size, final String name)
  {
    // The queue has no bound, so the pool never grows past its core size, which the setters change.
    final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(size, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
        {
          @Override
          public Thread newThread(Runnable runnable)
          {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
          }
        });
    threadPool.allowCoreThreadTimeOut(true);
    return threadPool;
  }

  private final int instanceIndex;

  private volatile boolean connected = true;

  /**
   * In least recently used order.
   */
  private final LinkedHashMap<String, Bitmap> memoryCache = new LinkedHashMap<>(16, 0.75f, true);

  private long memoryCacheBytes;

  /**
   * The latest request of each view.
   */
  private final Map<View, Object> viewRequests = new WeakHashMap<>();

  private BitmapDownloader(int instanceIndex)
  {
    this.instanceIndex = instanceIndex;
  }

  /**
   * When false, images are not downloaded, only taken from the caches.
   */
  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  public void get(View view, String bitmapUid, Object imageSpecs, Handler handler,
      DownloadInstructions.Instructions instructions)
  {
    get(false, false, view, bitmapUid, imageSpecs, handler, instructions);
  }

  /**
   * To call on the UI thread. Binds the image from the memory cache at once, else the temporary image, then
   * looks the image up in the local store of the instructions, else downloads it, and binds it through the
   * handler unless the view has been given another request meanwhile. The look-up and the download always run on
   * worker threads (the app asks for no blocking mode).
   *
   * @param bitmapUid the URL of the image; null or empty for the temporary image only
   */
  public void get(boolean isPreBlocking, boolean isDownloadBlocking, final View view, final String bitmapUid,
      final Object imageSpecs, final Handler handler, final DownloadInstructions.Instructions instructions)
  {
    final Object request = new Object();
    synchronized (viewRequests)
    {
      viewRequests.put(view, request);
    }
    final Bitmap cachedBitmap;
    synchronized (memoryCache)
    {
      cachedBitmap = bitmapUid == null ? null : memoryCache.get(bitmapUid);
    }
    if (cachedBitmap != null)
    {
      instructions.onBindBitmap(true, view, cachedBitmap, bitmapUid, imageSpecs);
      return;
    }
    final Bitmap temporaryBitmap = instructions.hasTemporaryBitmap(view, bitmapUid, imageSpecs);
    if (temporaryBitmap != null)
    {
      instructions.onBindTemporaryBitmap(view, temporaryBitmap, bitmapUid, imageSpecs);
    }
    if (TextUtils.isEmpty(bitmapUid))
    {
      return;
    }
    final String uriHash = UUID.nameUUIDFromBytes(bitmapUid.getBytes(StandardCharsets.UTF_8)).toString();
    execute(preThreadPool, new Runnable()
    {
      @Override
      public void run()
      {
        if (isObsolete(view, request))
        {
          return;
        }
        final InputStream storedInputStream = instructions.getInputStream(bitmapUid, imageSpecs, uriHash, null);
        if (storedInputStream != null)
        {
          decodeAndBind(storedInputStream, view, request, bitmapUid, imageSpecs, handler, instructions);
        }
        else if (connected)
        {
          execute(downloadThreadPool, new Runnable()
          {
            @Override
            public void run()
            {
              if (isObsolete(view, request))
              {
                return;
              }
              final InputStream downloadedInputStream = download(bitmapUid);
              if (downloadedInputStream != null)
              {
                decodeAndBind(instructions.onInputStreamDownloaded(bitmapUid, imageSpecs, uriHash, downloadedInputStream),
                    view, request, bitmapUid, imageSpecs, handler, instructions);
              }
            }
          });
        }
      }
    });
  }

  private static void execute(ThreadPoolExecutor threadPool, final Runnable command)
  {
    threadPool.execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          command.run();
        }
        catch (RuntimeException exception)
        {
          log.warn("Cannot load an image", exception);
        }
      }
    });
  }

  private boolean isObsolete(View view, Object request)
  {
    synchronized (viewRequests)
    {
      return viewRequests.get(view) != request;
    }
  }

  /**
   * @return the body of a successful GET, or null
   */
  private static InputStream download(String url)
  {
    if (IS_DEBUG_TRACE && log.isDebugEnabled())
    {
      log.debug("Downloading '" + url + "'");
    }
    try
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        return connection.getInputStream();
      }
      log.warn("Cannot download '" + url + "': HTTP " + connection.getResponseCode());
      connection.disconnect();
    }
    catch (IOException exception)
    {
      log.warn("Cannot download '" + url + "'", exception);
    }
    return null;
  }

  private void decodeAndBind(InputStream inputStream, final View view, final Object request, final String bitmapUid,
      final Object imageSpecs, Handler handler, final DownloadInstructions.Instructions instructions)
  {
    if (inputStream == null)
    {
      return;
    }
    final Bitmap bitmap;
    try (InputStream closedInputStream = inputStream)
    {
      bitmap = instructions instanceof DownloadInstructions.AbstractInstructions
          ? ((DownloadInstructions.AbstractInstructions) instructions).convertInputStreamToBitmap(closedInputStream,
              bitmapUid, imageSpecs, bitmapUid) : BitmapFactory.decodeStream(closedInputStream);
    }
    catch (IOException exception)
    {
      log.warn("Cannot close the stream of '" + bitmapUid + "'", exception);
      return;
    }
    if (bitmap == null)
    {
      log.warn("Cannot decode '" + bitmapUid + "'");
      return;
    }
    putInMemoryCache(bitmapUid, bitmap);
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (isObsolete(view, request) == false)
        {
          instructions.onBindBitmap(false, view, bitmap, bitmapUid, imageSpecs);
        }
      }
    });
  }

  private void putInMemoryCache(String bitmapUid, Bitmap bitmap)
  {
    synchronized (memoryCache)
    {
      final Bitmap previousBitmap = memoryCache.put(bitmapUid, bitmap);
      memoryCacheBytes += bitmap.getByteCount() - (previousBitmap == null ? 0 : previousBitmap.getByteCount());
      if (memoryCacheBytes > HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES[instanceIndex])
      {
        final Iterator<Bitmap> iterator = memoryCache.values().iterator();
        while (memoryCacheBytes > LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES[instanceIndex] && iterator.hasNext())
        {
          memoryCacheBytes -= iterator.next().getByteCount();
          iterator.remove();
        }
        if (IS_DUMP_TRACE && log.isDebugEnabled())
        {
          log.debug("Memory cache " + instanceIndex + ": " + memoryCache.size() + " bitmaps, " + memoryCacheBytes + " bytes");
        }
      }
    }
  }

}
