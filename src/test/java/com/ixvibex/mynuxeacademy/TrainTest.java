/*
 * Exercises the Train section, which most tests reach through train(): it logs in in France, opens
 * Train and taps one part. The tests cover FAQ filtering by typing, by pasting and by clearing the
 * field, and retry after the backend is stopped and started again. They also cover the brand
 * articles, read from the WebView's shadow, and the embedded and full screen video with its play
 * position. The rest checks the product tree from theme to range to product sheet, its sound, and
 * the product search.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixvibex.mynuxeacademy.tools.MediaPlayerManager;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Jobs 11 to 13: search the FAQ, learn about the brand, find a product. */
public class TrainTest
    extends Jobs
{

  private Screen train(String part)
  {
    return logInFrance().tap("hButtonTrain").tap(part);
  }

  @Test
  public void theFaqFiltersAsYouTypeAndARowOpensItsAnswer()
  {
    train("trainContainerFAQ");
    assertShows("Comment gagner des étoiles ?");
    // The upper-case query still finds the store question, so the filter ignores case; no answer
    // shows until a question is tapped.
    screen.type("searchEditText", "BOUTIQUE");
    assertShows("Où dépenser mes étoiles ?");
    assertFalse(screen.texts().contains("Comment gagner des étoiles ?"));
    assertFalse(screen.texts().contains("Dans la boutique"));
    screen.tap("question");
    assertShows("Dans la boutique, depuis votre compte.");
    // a second tap within 300 ms would be a double tap
    screen.waitFor(300).tap("question");
    assertFalse(screen.texts().contains("Dans la boutique"));
    // a word pasted over the search: as many entries match, another one
    ((ClipboardManager) screen.activity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "thème"));
    final EditText search = (EditText) screen.view("searchEditText");
    search.selectAll();
    search.onTextContextMenuItem(android.R.id.paste);
    screen.idle();
    assertShows("Comment débloquer un thème de jeux ?");
    assertFalse(screen.texts().contains("Où dépenser mes étoiles ?"));

    // A word no entry holds shows the empty message; clearing the field brings the full list back
    // and hides emptyView.
    screen.type("searchEditText", "zzkq");
    assertShows(text(R.string.layout_faq_empty));
    screen.type("searchEditText", "");
    assertShows("Comment débloquer un thème de jeux ?");
    assertFalse(screen.shows("emptyView"));
  }

  @Test
  public void withoutTheBackendTheFaqAndTheArticlesOfferRetry()
  {
    logInFrance().tap("hButtonTrain");
    // The backend stops only after Train opens, so just the FAQ request fails; startBackend then
    // points the app at a new free port before retry.
    BackendServer.stop();
    screen.tap("trainContainerFAQ");
    assertTrue(screen.shows("retry"));
    Screen.startBackend();
    screen.tap("retry");
    assertShows("Comment gagner des étoiles ?");

    screen.back().tap("trainContainerBrand");
    BackendServer.stop();
    screen.tap("bButtonHistory");
    assertTrue(screen.shows("retry"));
    Screen.startBackend();
    screen.tap("retry");
    assertShows("L'histoire de la marque");
  }

  @Test
  public void theBrandArticlesAndTheVideoInFullScreen()
  {
    train("trainContainerBrand");
    assertShows("Video LCo68Ev2APg");
    screen.tap("bButtonHistory");
    assertShows("L'histoire de la marque");
    // The article's HTML is read from the last loadDataWithBaseURL the shadow recorded; passing
    // html as the message prints it if the check fails.
    final String html = shadowOf((WebView) screen.view("articleContent")).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("<body><h1>Notre histoire</h1>"));
    screen.back().waitFor(1000).tap("bButtonValues");
    assertShows("Nos valeurs");
    screen.back().waitFor(1000).tap("bButtonResearch");
    assertShows("La recherche");

    // the full screen player goes on from the embedded one's position, and hands its own back
    screen.back().tap("android:button1").waitFor(3000).tap("android:button2");
    assertTrue(screen.activity() instanceof YoutubePlayerActivity);
    assertShows("Video LCo68Ev2APg, playing");
    screen.waitFor(2000).tap("android:button1");
    assertShows("Video LCo68Ev2APg, paused at 0:05");
    screen.back();
    assertTrue(screen.activity() instanceof MainActivity);
    assertShows("Video LCo68Ev2APg, paused at 0:05");
  }

  @Test
  public void inEnglishTheBrandShowsTheEnglishVideo()
  {
    logInEnglish(0).tap("hButtonTrain").tap("trainContainerBrand");
    assertShows("Video gCOBjszCqVk");
  }

  @Test
  public void aThemeOpensItsRangesThenTheProductsThenTheSheet()
  {
    train("trainContainerProducts").tap("sButtonHydratationContainer");
    // Range rows carry the prefix_sign before their name, so they are matched with it; Crème
    // Fraîche's products leave out Gelée Fraîche.
    assertShows(text(R.string.prefix_sign) + "Crème Gelée");
    screen.tapText(text(R.string.prefix_sign) + "Crème Fraîche");
    assertShows("Masque Crème Fraîche");
    assertFalse(screen.texts().contains("Gelée Fraîche"));
    screen.tapText("Crème Fraîche 48h");
    assertShows("Testée sous contrôle dermatologique.");
    // its sound plays, then pauses
    screen.tap("productPlay").waitFor(500);
    assertTrue(MediaPlayerManager.getInstance().getMediaPlayer().isPlaying());
    screen.tap("productPlay");
    assertFalse(MediaPlayerManager.getInstance().getMediaPlayer().isPlaying());
    assertShows(text(R.string.product_play));
    // a range whose colour has no "#" opens too
    screen.back().back().tapText(text(R.string.prefix_sign) + "Crème Gelée");
    assertShows("Gelée Fraîche");
  }

  @Test
  public void aThemeWithOneRangeOpensItsProductsAndBackReturnsToTheThemes()
  {
    // This theme's single range opens straight to its products, so one back returns to the themes.
    train("trainContainerProducts").tap("sButtonReveDeMielContainer");
    assertShows("Baume Lèvres");
    screen.back();
    assertTrue(screen.shows("sButtonReveDeMielContainer"));
  }

  @Test
  public void searchRowsOpenTheirOwnRangeOrProduct()
  {
    // The search is the platform SearchView's field; an accented upper-case query still finds the
    // range, whose row opens only that range's products.
    train("trainContainerProducts").type("android:search_src_text", "GELÉE");
    assertShows("Crème Gelée");
    screen.tapText("Crème Gelée");
    assertShows("Gelée Fraîche");
    assertFalse(screen.texts().contains("Crème Fraîche 48h"));

    screen.back().type("android:search_src_text", "masque").tapText("Masque");
    assertShows("Conseillez-le le soir.");

    screen.back().type("android:search_src_text", "huile");
    assertTrue(screen.shows("searchTitle"));
    // The clear button removes the results title along with the query.
    screen.tap("sSearchViewClear");
    assertFalse(screen.shows("searchTitle"));
  }

  @Test
  public void aSearchedRangeOfAThemeTheSearchDoesNotKnowIsIgnored()
  {
    train("trainContainerProducts").type("android:search_src_text", "bio");
    // The result's row is tapped, yet the suggestions stay and no product list opens.
    tapRow("searchTitle", "Nuxe Bio");
    assertTrue(screen.shows("sSuggestionList"));
    assertFalse(screen.shows("productList"));
  }

}
