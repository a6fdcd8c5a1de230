// Stand-in for the device the app runs on: the start command. It starts the backend stand-in and the app under
// Robolectric, then reads the user's actions from standard input, one a line, and after each prints the texts on
// screen and writes a PNG of it (target/screens/NNN.png).
//   tap <id>          taps the view with that id name (android:<id> for the platform's; <id>#2 for the third one;
//                     a class name such as EditText for the first view of that class in the top window)
//   text <text>       taps the view that shows that text
//   type <id> <text>  types the text into that field
//   pick <id> <n>     selects item n (from 0) of that spinner or list
//   drag <id> <id>    drags the first view onto the second (drag and drop needs -Ddevice.graphics=LEGACY, see README)
//   back              the back key
//   link <what>       an intent from outside the app to MainActivity: loadQuizThenLaunch, or a fragment's class name
//                     with extras, e.g. link ChallengeDetailFragment extras_business_object_id=2
//   wait <ms>         lets that time pass
//   permit <answer>   answers the app's permission request: grant, deny, or never (deny, never ask again)
//   answer [<uri>]    replies to what the app opened outside: with that uri (file:///... of an image to pick), or
//                     without one as cancelled (back from the settings)
//   quit
package device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public final class Start
{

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
    Screen.startBackend();
    try
    {
      final Screen screen = new Screen().launch(null);
      final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      int count = 0;
      String line = "";
      do
      {
        try
        {
          act(screen, line.trim());
        }
        catch (RuntimeException exception)
        {
          System.out.println("! " + exception.getMessage());
        }
        final File png = new File(String.format("target/screens/%03d.png", count++));
        screen.png(png);
        System.out.println("--- " + screen.activity().getClass().getSimpleName() + " ---");
        System.out.print(screen.texts());
        System.out.println("--- " + png.getPath() + " | tap <id>, text <text>, type <id> <text>, pick <id> <n>, drag <id> <id>, back, link <what>, wait <ms>, permit <answer>, answer [<uri>], quit");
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

  private static void act(Screen screen, String line)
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
      default:
        System.out.println("! unknown action: " + line);
    }
    if (screen.outside.isEmpty() == false)
    {
      System.out.println("(opened outside the app: " + screen.outside.remove(0) + ")");
    }
  }

}
