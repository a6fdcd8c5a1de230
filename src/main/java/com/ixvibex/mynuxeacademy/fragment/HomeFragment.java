/*
 * Builds the home screen: a welcome line using the stored username, train and play buttons, and an
 * account area with account, contact and voucher buttons that appears only when the stored
 * "region" setting is "FR". Settings are read once in onCreate, and the business-object,
 * view-lookup and display steps all consult them, so they must be loaded before those steps run.
 * Taps do not switch screens here. They are debounced and turned into a local broadcast that names
 * the fragment class to show.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.Map;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_home)
public final class HomeFragment extends NuxeAcademyFragment
    implements View.OnClickListener
{
  private ImageView train;
  private ImageView play;

  /**
   * These are looked up only when the region is FR, so they stay null for other regions, and
   * onClick's identity comparisons against them simply evaluate false in that case.
   */
  private ImageView account;
  private ImageView contact;
  private ImageView voucher;
  private TextView voucherLabel;

  private TableLayout accountContainer;
  private TextView welcome;

  private Map<String, String> settings;
  /**
   * Stays null when the region is not FR or when fetching the user throws, and
   * onFulfillDisplayObjects then hides the voucher entry.
   */
  private User user;

  /**
   * Elapsed-realtime timestamp of the last accepted click, used by onClick to drop taps that come
   * less than one second apart.
   */
  private long lastClickTime = 0;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    settings = Tools.getSettings(getContext());
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    if (settings.get("region") != null && settings.get("region").equals("FR"))
    {
      try
      {
        // Language, id and token come from the preferences and are passed as null when a key is
        // absent.
        user = NuxeAcademyServices.getInstance()
            .getUser(true, false, getPreferences().getString("language", null), getPreferences().getString("id", null), getPreferences().getString("token", null));
      }
      catch (Values.CacheException e)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot retrieve the user", e);
        }
        // The failure is logged and handed to the exception handler rather than thrown, so the
        // screen still displays with user left null.
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, e);
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    welcome.setText(getString(R.string.home_welcome_message, settings.get("username")));
    train.setOnClickListener(this);
    play.setOnClickListener(this);

    if (settings.get("region") != null && "FR".equals(settings.get("region")))
    {
      account.setOnClickListener(this);
      contact.setOnClickListener(this);

      // With no user or an empty voucher list, the voucher image is removed from the table's first
      // row and its label from the second, so the layout must keep images in row 0 and labels in
      // row 1.
      if (user != null && user.vouchers != null && user.vouchers.size() > 0)
      {
        voucher.setOnClickListener(this);
      }
      else
      {
        ((TableRow) accountContainer.getChildAt(0)).removeView(voucher);
        ((TableRow) accountContainer.getChildAt(1)).removeView(voucherLabel);
      }

      // Made visible only in the FR branch; for other regions the container keeps whatever
      // visibility the layout gives it.
      accountContainer.setVisibility(View.VISIBLE);

    }

  }


  @Override
  public void onClick(View v)
  {

    // Disable double click.
    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
    // Only accepted clicks move the timestamp, so ignored taps don't extend the window: after a
    // click at 5000 ms, a tap at 5600 ms is dropped and one at 6100 ms passes.
    lastClickTime = SystemClock.elapsedRealtime();

    if (v == train)
    {
      onFragmentSelected(TrainFragment.class);
    }
    else if (v == play)
    {
      // Users whose language is French get GameAndChallengeFragment, and every other language gets
      // PlayFragment.
      if (settings.get("language").equalsIgnoreCase("fr"))
      {
        onFragmentSelected(GameAndChallengeFragment.class);
      }
      else
      {
        onFragmentSelected(PlayFragment.class);
      }
    }
    else if (v == account)
    {
      onFragmentSelected(AccountFragment.class);
    }
    else if (v == contact)
    {
      onFragmentSelected(ContactFragment.class);
    }
    else if (v == voucher)
    {
      onFragmentSelected(VoucherFragment.class);
    }

  }

  @Override protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    welcome = (TextView) rootView.findViewById(R.id.hWelcomeMessage);
    train = (ImageView) rootView.findViewById(R.id.hButtonTrain);
    play = (ImageView) rootView.findViewById(R.id.hButtonPlay);
    accountContainer = (TableLayout) rootView.findViewById(R.id.hContainerAccount);

    if (settings.get("region") != null && settings.get("region").equals("FR"))
    {
      account = (ImageView) rootView.findViewById(R.id.hButtonAccount);
      contact = (ImageView) rootView.findViewById(R.id.hButtonContact);
      voucherLabel = (TextView) rootView.findViewById(R.id.hLabelVoucher);
      voucher = (ImageView) rootView.findViewById(R.id.hButtonVoucher);
    }

  }

  /**
   * Sends the chosen fragment class through the local broadcast manager under the action
   * "onFragmentSelectedAction", with the class in the "extras_fragment" extra. The actual screen
   * change is left to whatever receiver listens for that action.
   */
  private void onFragmentSelected(Class<? extends Fragment> newFragmentType)
  {
    Intent intent = new Intent("onFragmentSelectedAction");
    intent.putExtra("extras_fragment", newFragmentType);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

}
