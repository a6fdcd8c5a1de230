/*
 * Opens the store from the account's gift button and checks the star balance before and after a
 * gift is chosen. It also covers a confirmation that fails with the backend stopped and is retried
 * once the backend is back. The expected balance drops every "-_" and "_-" from the store_stars
 * string, because the screen shows the text without them.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Job 21: spend stars in the store. */
public class StoreTest
    extends Jobs
{

  @Test
  public void spendsStarsOnAGiftFromTheAccount()
  {
    logInFrance().tap("hButtonAccount").tap("giftConversionButton");
    // 40 stars before and 20 after: this gift takes 20.
    assertShows(text(R.string.store_stars, 40).replaceAll("-_|_-", ""));
    screen.tapText("Crème Prodigieuse").tap("productButton");
    assertShows(text(R.string.store_thanks_text) + " " + text(R.string.store_buy_confirmation));
    screen.tap("android:button1");
    assertShows(text(R.string.store_end_title));
    assertShows(text(R.string.store_thanks_text) + "  <text>");
    screen.tap("goToStore");
    assertShows(text(R.string.store_stars, 20).replaceAll("-_|_-", ""));
  }

  @Test
  public void aFailedChoiceOffersRetryAndTheServerRefusesAChoiceBeyondTheBalance()
  {
    logInFrance().tap("hButtonAccount").tap("giftConversionButton");
    ((RecyclerView) screen.view("recyclerView")).scrollToPosition(5);
    screen.idle().tapText("Soin au spa").tap("productButton");
    assertShows(text(R.string.store_spa_thanks_text) + " " + text(R.string.store_buy_confirmation));
    // button2 declines the first confirmation; the second, with no backend, shows the selection
    // error, whose button1 retries.
    screen.tap("android:button2");
    BackendServer.stop();
    screen.tap("productButton").tap("android:button1");
    assertShows(text(R.string.store_product_selection_error));
    Screen.startBackend();
    screen.tap("android:button1");
    // the app leaves the balance to the server, whose refusal has OK alone
    assertShows("Il vous faut 60 étoiles pour ce choix, vous en avez 40.");
    assertFalse(screen.shows("android:button2"));
  }

}
