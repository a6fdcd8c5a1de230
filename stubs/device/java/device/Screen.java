// Stand-in for the device the app runs on (there is none here): under Robolectric it starts the app's activities,
// lets time pass on the main thread, finds views by their id name, taps, types, drags, goes back, and reads the screen,
// as a person sees and touches it: what is on screen only, the top window and the view above another first.
// Used by the start command (device.Start) and by the tests.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import backend.BackendServer;

public final class Screen
{

  /** The activities started so far and not finished, the top one last, with the request that started each. */
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

  private final List<IntentForResult> requests = new ArrayList<>();

  /** What the app asked to open outside itself (dialer, e-mail, settings, camera...), the newest last. */
  public final List<Intent> outside = new ArrayList<>();

  /** The request behind the newest intent sent outside, which {@link #answer(int, Intent)} replies to. */
  private IntentForResult outsideRequest;

  private Toast lastToast;

  /** The action of the platform's permission request, which {@link #permit(String)} answers. */
  private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

  /** Starts the backend stand-in on a free port and points the app at it. */
  public static void startBackend()
  {
    try
    {
      System.setProperty("nuxeacademy.baseUrl", "http://localhost:" + BackendServer.start(0) + "/");
    }
    catch (IOException exception)
    {
      throw new IllegalStateException(exception);
    }
    // Robolectric's media player plays what it is told the media of: each sound the app plays lasts 2 s, ready 100 ms after it is asked
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 100));
  }

  /** Starts the app as the launcher does: MainActivity, with the given intent's action and extras if any. */
  public Screen launch(Intent intent)
  {
    // a device has been up for a while when the app starts (Robolectric's clock starts near 0)
    if (SystemClock.elapsedRealtime() < 60000)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }
    start(intent == null ? new Intent(Intent.ACTION_MAIN) : intent, "com.ixvibex.mynuxeacademy.MainActivity", null);
    return this;
  }

  /** Closes the app's activities, as when its process ends. */
  public void quit()
  {
    for (int index = activities.size() - 1; index >= 0; index--)
    {
      closeWindows(activities.remove(index).pause().stop().destroy().get());
    }
    requests.clear();
    outside.clear();
    outsideRequest = null;
  }

  public Activity activity()
  {
    return activities.get(activities.size() - 1).get();
  }

  /**
   * Lets the main thread run what is posted to it, and time pass as on a device, until it stays quiet (the worker
   * threads of the app answer meanwhile); then starts what the app asked to start, and finishes what it closed.
   */
  public Screen idle()
  {
    int quiet = 0;
    for (int step = 0; step < 2000 && quiet < 4; step++)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
      quiet = shadowOf(Looper.getMainLooper()).isIdle() && followActivities() == false && workersBusy() == false ? quiet + 1 : 0;
      sleep(25);
    }
    return this;
  }

  /** Lets the given time pass on the app's clock. */
  public Screen waitFor(long milliseconds)
  {
    for (long elapsed = 0; elapsed < milliseconds; elapsed += 100)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, milliseconds - elapsed)));
      frame();
      followActivities();
    }
    return idle();
  }

  /**
   * Taps the view with that id name ("name", "android:name"; "name#2" for the third such view on screen), or of that
   * class ("EditText": the first one of the top window).
   */
  public Screen tap(String idName)
  {
    return tap(view(idName));
  }

  /**
   * Taps the view as a finger does: where a window or a view above it takes the touch there (a dialog, an open
   * drawer), that one gets it (outside a dialog that closes on outside touches, it closes); a disabled view does not
   * react.
   */
  public Screen tap(View view)
  {
    final View top = touchedRoot(roots());
    final AdapterView<?> list = adapterViewOf(view);
    if (view.getRootView() != top || covered(view))
    {
      final float[] at = centre(view);
      final int[] from = offset(view.getRootView()), to = offset(top);
      final float[] there = { at[0] + from[0] - to[0], at[1] + from[1] - to[1] };
      if (box(top).contains((int) there[0], (int) there[1]))
      {
        touch(top, MotionEvent.ACTION_DOWN, there);
        touch(top, MotionEvent.ACTION_UP, there);
      }
      else
      {
        touch(top, MotionEvent.ACTION_OUTSIDE, there);
      }
    }
    else if (view.isEnabled() == false)
    {
      return idle();
    }
    else if (view.hasOnClickListeners() == false && list != null && view != list)
    {
      View row = view;
      while (row.getParent() != list)
      {
        row = (View) row.getParent();
      }
      final int position = list.getPositionForView(row);
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
    else if (view.hasOnClickListeners())
    {
      view.performClick();
    }
    else
    {
      touch(view, MotionEvent.ACTION_DOWN);
      touch(view, MotionEvent.ACTION_UP);
    }
    return idle();
  }

  /**
   * Drags the first view onto the second with a finger: where the touch starts a drag and drop, the window then
   * gets what the platform sends (started, location and drop at the target's centre, ended); else the finger moves
   * there and lifts.
   */
  public Screen drag(View from, View to)
  {
    final float[] start = centre(from), end = centre(to);
    final View root = from.getRootView();
    ShadowWindowManagerGlobal.clearLastDragClipData();
    touch(root, MotionEvent.ACTION_DOWN, start);
    final ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
    if (data == null)
    {
      touch(root, MotionEvent.ACTION_MOVE, end);
      touch(root, MotionEvent.ACTION_UP, end);
      return idle();
    }
    touch(root, MotionEvent.ACTION_CANCEL, start);
    for (final int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
    {
      final float[] at = action == DragEvent.ACTION_DRAG_STARTED ? start : end;
      final DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(at[0]).setY(at[1]).setClipDescription(data.getDescription())
          .setClipData(action == DragEvent.ACTION_DROP ? data : null).build();
      try
      {
        // the window's root (ViewRootImpl) dispatches it as it does the platform's, with the drag's local state
        root.getParent().getClass().getMethod("dispatchDragEvent", DragEvent.class).invoke(root.getParent(), event);
      }
      catch (ReflectiveOperationException exception)
      {
        throw new IllegalStateException(exception);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    return idle();
  }

  /** Turns the device: the top activity is destroyed and created again from what it saved, as the system does. */
  public Screen rotate()
  {
    activities.get(activities.size() - 1).recreate();
    return idle();
  }

  /** Taps the view that shows exactly that text. */
  public Screen tapText(String text)
  {
    for (final View view : seen())
    {
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
      {
        return tap(view);
      }
    }
    throw new IllegalStateException("No view shows \"" + text + "\"");
  }

  /** Types the text into the field with that id name, in place of what it held. */
  public Screen type(String idName, String text)
  {
    return type(view(idName), text);
  }

  public Screen type(View view, String text)
  {
    final EditText field = (EditText) view;
    field.requestFocus();
    // as a keyboard: what the field holds is selected and deleted, then each character is committed, the listeners
    // seeing each change (and an error the field showed goes, unless they set it again)
    final InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
    if (keyboard == null)
    {
      // a disabled field takes no keys
      return idle();
    }
    if (field.length() > 0)
    {
      keyboard.setSelection(0, field.length());
      keyboard.commitText("", 1);
    }
    for (int index = 0; index < text.length(); index++)
    {
      keyboard.commitText(text.substring(index, index + 1), 1);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return idle();
  }

  /** Selects the item at that position of the list or spinner with that id name. */
  public Screen pick(String idName, int position)
  {
    return pick(view(idName), position);
  }

  public Screen pick(View view, int position)
  {
    ((AdapterView<?>) view).setSelection(position);
    return idle();
  }

  public Screen back()
  {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
    {
      dialog.onBackPressed();
    }
    else
    {
      activity().onBackPressed();
    }
    return idle();
  }

  /** Replies to the newest intent the app sent outside itself (an image picked, a return from the settings...). */
  public Screen answer(int resultCode, Intent data)
  {
    if (outsideRequest == null)
    {
      throw new IllegalStateException("Nothing opened outside the app waits for an answer");
    }
    if (PERMISSIONS.equals(outsideRequest.intent.getAction()))
    {
      throw new IllegalStateException("A permission request waits: permit grant, deny or never");
    }
    return reply(resultCode, data);
  }

  private Screen reply(int resultCode, Intent data)
  {
    final Intent request = outsideRequest.intent;
    outsideRequest = null;
    shadowOf(activity()).receiveResult(request, resultCode, data);
    return idle();
  }

  /** Answers the app's newest permission request as the user does: "grant", "deny", or "never" (deny, never ask). */
  public Screen permit(String answer)
  {
    if (outsideRequest == null || PERMISSIONS.equals(outsideRequest.intent.getAction()) == false)
    {
      throw new IllegalStateException("No permission request waits for an answer");
    }
    final String[] permissions = shadowOf(activity()).getLastRequestedPermission().requestedPermissions;
    final int[] results = new int[permissions.length];
    Arrays.fill(results, answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    for (final String permission : permissions)
    {
      shadowOf(activity().getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
    }
    if (answer.equals("grant"))
    {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
    return reply(Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
  }

  /** The view on screen with that id name, those a finger reaches first (see {@link #seen()}). */
  public View view(String idName)
  {
    final String[] nameAndIndex = idName.split("#");
    final String[] packageAndName = nameAndIndex[0].split(":");
    final String name = packageAndName[packageAndName.length - 1];
    final String packageName = packageAndName.length > 1 ? packageAndName[0] : activity().getPackageName();
    final int id = activity().getResources().getIdentifier(name, "id", packageName);
    final List<View> found = new ArrayList<>();
    for (final View view : seen())
    {
      if (Character.isUpperCase(name.charAt(0)) ? view.getClass().getSimpleName().equals(name) : id != 0 && view.getId() == id)
      {
        found.add(view);
      }
    }
    final int index = nameAndIndex.length > 1 ? Integer.parseInt(nameAndIndex[1]) : 0;
    if (found.size() <= index)
    {
      throw new IllegalStateException("No view \"" + idName + "\" on screen");
    }
    return found.get(index);
  }

  public boolean shows(String idName)
  {
    try
    {
      view(idName);
      return true;
    }
    catch (IllegalStateException exception)
    {
      return false;
    }
  }

  /** The texts on screen, one a line, the top window last; then the toast shown since the last call, if any. */
  public String texts()
  {
    final StringBuilder builder = new StringBuilder();
    for (final View root : roots())
    {
      appendTexts(root, builder);
    }
    final Toast toast = ShadowToast.getLatestToast();
    if (toast != null && toast != lastToast)
    {
      lastToast = toast;
      final String text = ShadowToast.getTextOfLatestToast();
      builder.append("[toast] ").append(text == null ? toastTexts(toast.getView()) : text).append('\n');
    }
    return builder.toString();
  }

  /** Draws the windows on screen, the activity's first, into a PNG file. */
  public void png(File file)
      throws IOException
  {
    final View decor = activity().getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    for (final View root : roots())
    {
      final int[] offset = offset(root);
      canvas.save();
      canvas.translate(offset[0], offset[1]);
      clearDisappearing(root);
      drawNow(root, canvas);
      canvas.restore();
    }
    file.getParentFile().mkdirs();
    try (FileOutputStream stream = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
  }

  /**
   * Draws the window as a frame of the present moment shows it, without driving its view animations (Robolectric
   * runs those by itself, and gives up one whose start a drawing has set): each animated view is drawn with a copy of
   * its animation that tells no listener, at the present time, then gets its own back.
   */
  private static void drawNow(View root, Canvas canvas)
  {
    try
    {
      final Field current = View.class.getDeclaredField("mCurrentAnimation");
      final Field attachInfo = View.class.getDeclaredField("mAttachInfo");
      final Method copy = Animation.class.getDeclaredMethod("clone");
      current.setAccessible(true);
      attachInfo.setAccessible(true);
      copy.setAccessible(true);
      final Object info = attachInfo.get(root);
      final Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
      drawingTime.setAccessible(true);
      drawingTime.setLong(info, SystemClock.uptimeMillis());
      final List<View> views = tree(root, new ArrayList<View>());
      final List<Animation> animations = new ArrayList<>();
      for (final View view : views)
      {
        animations.add(view.getAnimation());
        if (view.getAnimation() != null)
        {
          final Animation drawn = (Animation) copy.invoke(view.getAnimation());
          drawn.setAnimationListener(null);
          // an animation that ends in the drawing does not clear the view's own one
          drawn.setFillAfter(true);
          current.set(view, drawn);
        }
      }
      root.draw(canvas);
      for (int index = 0; index < views.size(); index++)
      {
        current.set(views.get(index), animations.get(index));
      }
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  /** Drops the views removed at the end of their animation, which a device no longer draws at its next frame. */
  private static void clearDisappearing(View root)
  {
    for (final View view : tree(root, new ArrayList<View>()))
    {
      if (view instanceof ViewGroup)
      {
        ((ViewGroup) view).clearDisappearingChildren();
      }
    }
  }

  /**
   * What a drawn frame does on a device besides view animations (which Robolectric runs by itself, drawing nothing):
   * lets the views that scroll by frames (a pager moving to a page) compute their scroll.
   */
  private void frame()
  {
    for (final View root : roots())
    {
      for (final View view : tree(root, new ArrayList<View>()))
      {
        view.computeScroll();
      }
    }
  }

  /**
   * Where the window lies on the screen: the activity's at the top left; another (a dialog) as on a device, its
   * content in the middle of the screen (Robolectric gives a dialog's window the whole screen, its content at the top).
   */
  private int[] offset(View root)
  {
    final View decor = activity().getWindow().getDecorView();
    final Rect box = box(root);
    return root == decor ? new int[2] : new int[] { (decor.getWidth() - box.width()) / 2 - box.left, (decor.getHeight() - box.height()) / 2 - box.top };
  }

  /** What the window's content takes of it (a dialog's own layout, which a device's window wraps), in the window. */
  private static Rect box(View root)
  {
    final View content = root.findViewById(android.R.id.content);
    final View box = content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0 ? ((ViewGroup) content).getChildAt(0) : root;
    final Rect rect = new Rect();
    box.getGlobalVisibleRect(rect);
    return rect;
  }

  /**
   * The views on screen in the order a finger finds them: first those it reaches (in the top window that takes
   * touches, not covered by a view above them), then the others, the top window first.
   */
  private List<View> seen()
  {
    final List<View> reached = new ArrayList<>(), others = new ArrayList<>();
    final List<View> roots = roots();
    final View top = touchedRoot(roots);
    for (int index = roots.size() - 1; index >= 0; index--)
    {
      for (final View view : tree(roots.get(index), new ArrayList<View>()))
      {
        if (seen(view))
        {
          (roots.get(index) == top && covered(view) == false ? reached : others).add(view);
        }
      }
    }
    reached.addAll(others);
    return reached;
  }

  /**
   * Whether the view shows on the screen: shown, and not beside its window (a pager's neighbouring pages); what lies
   * below the window's bottom is scrolled to.
   */
  private static boolean seen(View view)
  {
    final int[] location = new int[2];
    view.getLocationInWindow(location);
    return view.isShown() && location[0] < view.getRootView().getWidth() && (location[0] >= 0 || location[0] + view.getWidth() > 0);
  }

  /** The top window that takes touches (a toast's does not). */
  private static View touchedRoot(List<View> roots)
  {
    for (int index = roots.size() - 1; index > 0; index--)
    {
      final ViewGroup.LayoutParams params = roots.get(index).getLayoutParams();
      if (params instanceof WindowManager.LayoutParams == false || (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0)
      {
        return roots.get(index);
      }
    }
    return roots.get(0);
  }

  /**
   * Whether a view drawn above it in its window (a later child of it or of one of its parents: the open drawer over a
   * page) takes the touch at its centre.
   */
  private static boolean covered(View view)
  {
    final float[] at = centre(view);
    final Rect rect = new Rect();
    for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent())
    {
      final ViewGroup parent = (ViewGroup) child.getParent();
      for (int index = parent.indexOfChild(child) + 1; index < parent.getChildCount(); index++)
      {
        for (final View above : tree(parent.getChildAt(index), new ArrayList<View>()))
        {
          if (above.isShown() && (above.isClickable() || above instanceof AdapterView) && above.getGlobalVisibleRect(rect) && rect.contains((int) at[0], (int) at[1]))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** The shown windows (activity, dialogs, pop-ups), the top one last. */
  @SuppressWarnings("unchecked")
  public List<View> roots()
  {
    final List<View> roots = new ArrayList<>();
    try
    {
      final Class<?> global = Class.forName("android.view.WindowManagerGlobal");
      final Field views = global.getDeclaredField("mViews");
      views.setAccessible(true);
      for (final View root : (List<View>) views.get(global.getMethod("getInstance").invoke(null)))
      {
        if (root.isShown() && isUnderTopActivity(root) == false)
        {
          roots.add(root);
        }
      }
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
    return roots;
  }

  private boolean isUnderTopActivity(View root)
  {
    for (int index = 0; index < activities.size() - 1; index++)
    {
      if (activities.get(index).get().getWindow().peekDecorView() == root)
      {
        return true;
      }
    }
    return false;
  }

  private void start(Intent intent, String className, IntentForResult request)
  {
    try
    {
      final Intent explicit = new Intent(intent).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), className));
      final int launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(explicit.getComponent(), 0).launchMode;
      // the activity on top gets the intent (onNewIntent) where its launch mode or the intent says so, as on a device
      if (activities.isEmpty() == false && activity().getClass().getName().equals(className)
          && (launchMode != ActivityInfo.LAUNCH_MULTIPLE || (explicit.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))
      {
        activities.get(activities.size() - 1).newIntent(explicit);
      }
      else
      {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), explicit);
        activities.add(controller);
        requests.add(request);
        controller.setup();
      }
    }
    catch (ClassNotFoundException | PackageManager.NameNotFoundException exception)
    {
      throw new IllegalStateException(exception);
    }
    idle();
  }

  /** Starts the activities of this app the top activity asked for, finishes the finished ones; true if any. */
  private boolean followActivities()
  {
    boolean changed = false;
    final IntentForResult started = activities.isEmpty() ? null : shadowOf(activity()).getNextStartedActivityForResult();
    if (started != null)
    {
      changed = true;
      final ComponentName component = started.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
      if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
      {
        start(started.intent, component.getClassName(), started);
      }
      else
      {
        outside.add(started.intent);
        outsideRequest = started;
      }
    }
    for (int index = activities.size() - 1; index >= 0; index--)
    {
      final Activity activity = activities.get(index).get();
      if (activity.isFinishing() && activities.size() > 1)
      {
        changed = true;
        final IntentForResult request = requests.remove(index);
        closeWindows(activities.remove(index).pause().stop().destroy().get());
        if (request != null && request.requestCode >= 0 && index > 0)
        {
          shadowOf(activities.get(index - 1).get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
      }
    }
    return changed;
  }

  /** Closes the windows a destroyed activity left open (its dialogs), as the device does. */
  private static void closeWindows(Activity activity)
  {
    try
    {
      final Class<?> global = Class.forName("android.view.WindowManagerGlobal");
      final Field token = Activity.class.getDeclaredField("mToken");
      token.setAccessible(true);
      global.getMethod("closeAll", IBinder.class, String.class, String.class)
          .invoke(global.getMethod("getInstance").invoke(null), token.get(activity), activity.getClass().getName(), "Activity");
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  /** Whether a thread pool of the app (commands, downloads) is running a task. */
  private static boolean workersBusy()
  {
    for (final Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
    {
      final StackTraceElement[] stack = thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue();
      boolean inPool = false, waiting = false;
      for (final StackTraceElement element : stack)
      {
        inPool |= element.getMethodName().equals("runWorker");
        // a pool's thread that waits for tasks, or for references to clear (Glide keeps one), is not at work
        waiting |= element.getMethodName().equals("getTask") || element.getClassName().equals("java.lang.ref.ReferenceQueue");
      }
      if (inPool && waiting == false)
      {
        return true;
      }
    }
    return false;
  }

  /** Touches the middle of the part of the view its parents show, where a finger would land. */
  private static void touch(View view, int action)
  {
    touch(view.getRootView(), action, centre(view));
  }

  private static void touch(View root, int action, float[] at)
  {
    final long now = SystemClock.uptimeMillis();
    final MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
    root.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The centre of what shows of the view (else of the view), in its window. */
  private static float[] centre(View view)
  {
    final Rect shown = new Rect();
    if (view.getGlobalVisibleRect(shown))
    {
      return new float[] { shown.exactCenterX(), shown.exactCenterY() };
    }
    final int[] location = new int[2];
    view.getLocationInWindow(location);
    return new float[] { location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f };
  }

  private static AdapterView<?> adapterViewOf(View view)
  {
    for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent())
    {
      if (parent instanceof AdapterView)
      {
        return (AdapterView<?>) parent;
      }
    }
    return null;
  }

  /** Adds the view and every view below it to the list, each parent before its children, and returns the list. */
  private static List<View> tree(View view, List<View> views)
  {
    views.add(view);
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        tree(((ViewGroup) view).getChildAt(index), views);
      }
    }
    return views;
  }

  /** The texts of a toast's own view (not in a window of the app's, so its views are not "shown"). */
  private static String toastTexts(View view)
  {
    final StringBuilder builder = new StringBuilder();
    for (final View shown : tree(view, new ArrayList<View>()))
    {
      if (shown.getVisibility() == View.VISIBLE && shown instanceof TextView)
      {
        builder.append(((TextView) shown).getText()).append(' ');
      }
    }
    return builder.toString().trim();
  }

  private static void appendTexts(View root, StringBuilder builder)
  {
    for (final View view : tree(root, new ArrayList<View>()))
    {
      if (seen(view) && view instanceof TextView)
      {
        final TextView textView = (TextView) view;
        final CharSequence text = textView.getText().length() == 0 && textView.getHint() != null ? "(" + textView.getHint() + ")" : textView.getText();
        if (text.length() > 0)
        {
          final String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
          builder.append(view instanceof EditText ? "[" + text + "]" : text.toString().trim());
          builder.append(name == null ? "" : "  <" + name + ">").append(textView.getError() == null ? "" : "  ! " + textView.getError()).append('\n');
        }
      }
    }
  }

  private static void sleep(long milliseconds)
  {
    try
    {
      Thread.sleep(milliseconds);
    }
    catch (InterruptedException exception)
    {
      Thread.currentThread().interrupt();
    }
  }

}
