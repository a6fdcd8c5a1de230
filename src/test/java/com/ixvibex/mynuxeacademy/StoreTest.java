package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import backend.BackendServer;

/** Job 21: spend stars in the store. */
public class StoreTest
    extends Jobs
{

  @Test
  public void spendsStarsOnAGiftFromTheAccount()
  {
    logInFrance().tap("hButtonAccount").tap("giftConversionButton");
    assertShows("You have 40 stars");
    screen.tapText("Crème Prodigieuse").tap("productButton");
    assertShows("Thank you for your order. Confirm this order?");
    screen.tap("android:button1");
    assertShows("Order sent");
    assertShows("Thank you for your order.  <text>");
    screen.tap("goToStore");
    assertShows("You have 20 stars");
  }

  @Test
  public void aFailedChoiceOffersRetryAndTheServerRefusesAChoiceBeyondTheBalance()
  {
    logInFrance().tap("hButtonAccount").tap("giftConversionButton");
    ((RecyclerView) screen.view("recyclerView")).scrollToPosition(5);
    screen.idle().tapText("Soin au spa").tap("productButton");
    assertShows("Thank you, your spa treatment will be booked for you. Confirm this order?");
    screen.tap("android:button2");
    BackendServer.stop();
    screen.tap("productButton").tap("android:button1");
    assertShows("The order failed. Try again?");
    ChallengeTest.restartBackend();
    screen.tap("android:button1");
    // the app leaves the balance to the server, whose refusal has OK alone
    assertShows("Il vous faut 60 étoiles pour ce choix, vous en avez 40.");
    assertFalse(screen.shows("android:button2"));
  }

}
