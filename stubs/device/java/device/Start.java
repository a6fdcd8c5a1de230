// Stand-in for the device the app runs on: the start command. It starts the backend stand-in and the app under
// Robolectric, then reads the user's actions from standard input, one a line, and after each writes a PNG of the
// screen (target/screens/NNN.png) and prints a block: "> " the action, the PNG's name and the activity ("finished"
// once Back has closed the app), what the action opened outside the app (the intent whole) and its error ("! "), then
// the texts on screen (those of a pager's neighbouring pages are not; a field's error beside it; the last toast).
// Only what is on screen is found, the top window (dialog, alert) and a view above another (the open drawer) take
// the touch.
//   tap <id>          taps the view with that id name (android:<id> for the platform's; <id>#2 for the third one;
//                     a class name such as EditText for the first view of that class in the top window)
//   text <text>       taps the view that shows that text
//   type <id> <text>  types the text into that field, in place of what it held, a character at a time
//   pick <id> <n>     selects item n (from 0) of that spinner or list
//   drag <id> <id>    drags the first view onto the second (drag and drop needs -Ddevice.graphics=LEGACY, see README)
//   back              the back key (it closes an alert that has no button)
//   link <what>       an intent from outside the app to MainActivity: loadQuizThenLaunch, or a fragment's class name
//                     with extras, e.g. link ChallengeDetailFragment extras_business_object_id=2
//   wait <ms>         lets that time pass
//   permit <answer>   answers the app's permission request: grant, deny, or never (deny, never ask again)
//   answer [<uri>]    replies to what the app opened outside: with that uri (file:///... of an image to pick), or
//                     without one as cancelled (back from the settings)
//   restart           the app's process ends as the system ends it (what the app stored stays), then the launcher
//                     starts it again
//   network off|on    the device loses its connection (the app hears it, its calls reach no server) or gets it back
//   quit
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public final class Start
{

  /** While the network is off: the connection the device had, and the app's base URL. */
  private static NetworkInfo network;

  private static String baseUrl;

  public static void main(String[] arguments)
  {
    final Result result = new JUnitCore().run(Start.class);
    for (final Failure failure : result.getFailures())
    {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run()
      throws Exception
  {
    // Robolectric's own logs on the standard error, harmless, are kept off the output: "Invalid ID 0x00000000." (it
    // asks the name of resource 0 for each drawable a layout gives as a colour value) and each broadcast's receivers
    System.setErr(new PrintStream(System.err, true)
    {
      @Override
      public PrintStream format(String format, Object... arguments)
      {
        return format.startsWith("Invalid ID") || format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, arguments);
      }
    });
    Screen.startBackend();
    try
    {
      final Screen screen = new Screen().launch(null);
      final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      int count = 0;
      String line = "";
      System.out.println("actions: tap <id>, text <text>, type <id> <text>, pick <id> <n>, drag <id> <id>, back, link <what>, wait <ms>, permit <answer>, answer [<uri>], restart, network off|on, quit");
      do
      {
        String error = null;
        try
        {
          act(screen, line.trim());
        }
        catch (RuntimeException | IOException exception)
        {
          error = exception.getMessage();
        }
        final File png = new File(String.format("target/screens/%03d.png", count++));
        screen.png(png);
        System.out.println("> " + (line.trim().isEmpty() ? "(start)" : line.trim()) + "   [" + png.getPath() + ", " + screen.activity().getClass().getSimpleName()
            + (screen.activity().isFinishing() ? " finished: the app is closed" : "") + "]");
        for (final Intent intent : screen.outside)
        {
          System.out.println("opened outside the app: " + describe(intent));
        }
        screen.outside.clear();
        System.out.print(error == null ? "" : "! " + error + "\n");
        System.out.print(screen.texts());
      }
      while ((line = input.readLine()) != null && line.trim().equals("quit") == false);
    }
    finally
    {
      BackendServer.stop();
    }
  }

  /** The intent of "link": the action loadQuizThenLaunch, or a fragment of the app with its extras (numbers as ints). */
  private static Intent link(String[] words)
  {
    if (words[0].equals("loadQuizThenLaunch"))
    {
      return new Intent(words[0]);
    }
    final Bundle extras = new Bundle();
    for (int index = 1; index < words.length; index++)
    {
      final String[] extra = words[index].split("=", 2);
      if (extra[1].matches("-?\\d+"))
      {
        extras.putInt(extra[0], Integer.parseInt(extra[1]));
      }
      else
      {
        extras.putString(extra[0], extra[1]);
      }
    }
    try
    {
      return new Intent().putExtra("extras_fragment", Class.forName("com.ixvibex.mynuxeacademy.fragment." + words[0])).putExtra("extras_bundle", extras);
    }
    catch (ClassNotFoundException exception)
    {
      throw new IllegalArgumentException("No fragment " + words[0]);
    }
  }

  /** The intent whole: its action, data, type and extras (an inner intent, a chooser's, the same way). */
  private static String describe(Intent intent)
  {
    final StringBuilder builder = new StringBuilder("{").append(intent.getAction());
    builder.append(intent.getData() == null ? "" : " " + intent.getData()).append(intent.getType() == null ? "" : " " + intent.getType());
    final Bundle extras = intent.getExtras();
    for (final String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet()))
    {
      final Object value = extras.get(key);
      builder.append(' ').append(key).append('=').append(value instanceof Intent ? describe((Intent) value)
          : value instanceof Object[] ? Arrays.toString((Object[]) value) : value instanceof int[] ? Arrays.toString((int[]) value) : value);
    }
    return builder.append('}').toString();
  }

  /**
   * The device's connection: off, the app's listener hears it is gone and the app's calls reach no server (its base
   * URL a free port of this machine where none listens); on, as it was.
   */
  private static void network(boolean on)
      throws IOException
  {
    final Context context = RuntimeEnvironment.getApplication();
    final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (on == false && network == null)
    {
      network = connectivity.getActiveNetworkInfo();
      baseUrl = System.getProperty("nuxeacademy.baseUrl");
      final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      socket.close();
      System.setProperty("nuxeacademy.baseUrl", "http://localhost:" + socket.getLocalPort() + "/");
      shadowOf(connectivity).setActiveNetworkInfo(null);
    }
    else if (on && network != null)
    {
      System.setProperty("nuxeacademy.baseUrl", baseUrl);
      shadowOf(connectivity).setActiveNetworkInfo(network);
      network = null;
    }
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  private static void act(Screen screen, String line)
      throws IOException
  {
    final String[] words = line.split("\\s+", 3);
    switch (words[0])
    {
      case "":
        break;
      case "tap":
        screen.tap(words[1]);
        break;
      case "text":
        screen.tapText(line.substring(5).trim());
        break;
      case "type":
        screen.type(words[1], words.length > 2 ? words[2] : "");
        break;
      case "pick":
        screen.pick(words[1], Integer.parseInt(words[2]));
        break;
      case "drag":
        screen.drag(screen.view(words[1]), screen.view(words[2]));
        break;
      case "back":
        screen.back();
        break;
      case "link":
        screen.launch(link(line.substring(5).trim().split("\\s+")));
        break;
      case "wait":
        screen.waitFor(Long.parseLong(words[1]));
        break;
      case "permit":
        screen.permit(words[1]);
        break;
      case "answer":
        screen.answer(words.length > 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, words.length > 1 ? new Intent().setData(Uri.parse(words[1])) : null);
        break;
      case "restart":
        screen.quit();
        screen.launch(null);
        break;
      case "network":
        network(words[1].equals("on"));
        screen.idle();
        break;
      default:
        throw new IllegalArgumentException("unknown action: " + line);
    }
  }

}
