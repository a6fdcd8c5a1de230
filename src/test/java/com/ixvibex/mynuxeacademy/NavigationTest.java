/*
 * Logs in as the French demo account, an English other-region user or a freshly created account,
 * then checks which buttons the home screen offers, what the drawer lists and where its items
 * lead. The drawer is opened by tapping the toolbar's "AppCompatImageButton", and its items are
 * read or tapped row by row through the "drawerMenuTitle#index" id names. Pauses with waitFor let
 * the drawer finish closing, and they keep successive taps on home more than a second apart.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import device.Screen;

/** Jobs 8 to 10: navigate from Home, navigate with the drawer, log out. */
public class NavigationTest
    extends Jobs
{

  private void drawer(String item)
  {
    // Taps the row with that title, then waits 400 ms for the drawer to finish closing before the
    // next check.
    tapRow("drawerMenuTitle", item).waitFor(400);
  }

  private String drawerItems()
  {
    // Joins the row titles in order with ", " until no row exists at the next index, so three rows
    // give "Train, Play, Log out", and a closed drawer gives "".
    final StringBuilder items = new StringBuilder();
    for (int index = 0; screen.shows("drawerMenuTitle#" + index); index++)
    {
      items.append(index == 0 ? "" : ", ").append(((TextView) screen.view("drawerMenuTitle#" + index)).getText());
    }
    return items.toString();
  }

  @Test
  public void homeOpensTrainPlayAccountContactAndVouchers()
  {
    logInFrance();
    screen.tap("hButtonTrain");
    assertTrue(screen.shows("trainContainerFAQ"));
    // Each tap comes a full second after the last one, because a second tap within a second is
    // ignored, as the next test shows.
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertShows(text(R.string.game_challenge_challenge_button));
    screen.back().waitFor(1000).tap("hButtonAccount");
    assertTrue(screen.shows("profileFullName"));
    screen.back().waitFor(1000).tap("hButtonContact");
    assertShows("Sophie Durand");
    screen.back().waitFor(1000).tap("hButtonVoucher");
    assertTrue(screen.shows("voucherHotline"));
  }

  @Test
  public void aSecondTapWithinASecondIsIgnored()
  {
    logInFrance();
    // Play is tapped right after the return from Train, inside the one-second window, so the home
    // screen stays.
    screen.tap("hButtonTrain").back().tap("hButtonPlay");
    assertTrue(screen.shows("hButtonPlay"));
    // After 1000 ms the same tap is taken and leaves the home screen.
    screen.waitFor(1000).tap("hButtonPlay");
    assertFalse(screen.shows("hButtonPlay"));
  }

  @Test
  public void outsideFranceHomeAndDrawerOfferTrainAndPlayOnly()
  {
    logInEnglish(0);
    // Outside France the home screen has no Account button.
    assertFalse(screen.shows("hButtonAccount"));
    screen.tap("hButtonPlay");
    // in English the games hub is the list of themes
    assertTrue(screen.shows("pButtonBrandContainer"));
    screen.tap("AppCompatImageButton");
    // The titles are literal English because this account uses the English language.
    assertEquals("Train, Play, Log out", drawerItems());
    drawer("Train");
    assertTrue(screen.shows("trainContainerFAQ"));
    screen.tap("AppCompatImageButton");
    drawer("Log out");
    assertTrue(screen.shows("rsRegionSpinner"));
  }

  @Test
  public void theDrawerOpensEachScreenAndClosesOnBack()
  {
    logInFrance();
    screen.tap("AppCompatImageButton");
    // In French the drawer lists six items in this order, with Voucher before Account.
    assertEquals(String.join(", ", text(R.string.menu_title_train), text(R.string.menu_title_play), text(R.string.menu_title_voucher),
        text(R.string.menu_title_account), text(R.string.menu_title_contact), text(R.string.menu_title_logout)), drawerItems());
    drawer(text(R.string.menu_title_contact));
    assertShows("Sophie Durand");
    // Picking an item also closes the drawer.
    assertFalse(screen.shows("drawerMenuTitle"));

    // Back closes the open drawer without leaving the contact screen.
    screen.tap("AppCompatImageButton").back().waitFor(400);
    assertFalse(screen.shows("drawerMenuTitle"));
    assertShows("Sophie Durand");
    // A second tap on the icon closes the drawer that the first one opened.
    screen.tap("AppCompatImageButton").tap("AppCompatImageButton").waitFor(400);
    assertFalse(screen.shows("drawerMenuTitle"));

    screen.tap("AppCompatImageButton");
    drawer(text(R.string.menu_title_voucher));
    assertTrue(screen.shows("voucherHotline"));
  }

  @Test
  public void withoutVouchersHomeAndDrawerLeaveThemOut()
  {
    createAccountAndLogIn();
    assertTrue(screen.shows("hButtonContact"));
    // The new account has no voucher, so the Voucher button is missing and the drawer lists five
    // items instead of six.
    assertFalse(screen.shows("hButtonVoucher"));
    screen.tap("AppCompatImageButton");
    assertEquals(String.join(", ", text(R.string.menu_title_train), text(R.string.menu_title_play), text(R.string.menu_title_account),
        text(R.string.menu_title_contact), text(R.string.menu_title_logout)), drawerItems());
    drawer(text(R.string.menu_title_account));
    assertTrue(screen.shows("profileFullName"));
  }

  @Test
  public void theDrawerIconDoesNothingBeforeLogin()
  {
    screen.tap("AppCompatImageButton");
    // Before any login the icon opens no drawer.
    assertFalse(screen.shows("drawerMenuTitle"));
  }

  @Test
  public void logOutForgetsTheSessionAndTheDrawer()
  {
    logInFrance();
    screen.tap("AppCompatImageButton");
    drawer(text(R.string.menu_title_logout));
    assertTrue(screen.shows("rsRegionSpinner"));
    screen.tap("AppCompatImageButton");
    assertFalse(screen.shows("drawerMenuTitle"));

    screen.quit();
    // The relaunch starts at the region screen, so logging out also dropped the saved session.
    screen = new Screen().launch(null);
    assertTrue(screen.shows("rsRegionSpinner"));
  }

}
