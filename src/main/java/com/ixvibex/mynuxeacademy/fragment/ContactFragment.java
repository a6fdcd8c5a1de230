/*
 * Shows the trainer's name and a three-item contact list, and turns taps on those items into a
 * meetings navigation, a phone dial or an email chooser. The view lookups happen first, then the
 * user is fetched from the services with the stored language, id and token, and the list is built
 * last. Each list item carries one of three action names, and the broadcast listener reacts to
 * those actions. Dialing goes through ContactFragmentPermissionsDispatcher, which calls back into
 * call or showNeverAskForCall. The settings screen that showNeverAskForCall opens returns through
 * onActivityResult to retry the permission check.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.ContactListItem;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.wrapper.ContactListItemWrapper;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays various ways to contact the trainer.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_contact)
public final class ContactFragment
    extends NuxeAcademyFragment
    implements AppPublics.BroadcastListenerProvider {

  /**
   * Action names attached to the list items and matched in the broadcast listener; they must
   * differ from one another so that each tap reaches exactly one branch.
   */
  private static final String CONTACT_FRAGMENT_CALENDAR_CLICKED_ACTION = "contactFragmentCalendarCLickedAction";

  private static final String CONTACT_FRAGMENT_CALL_CLICKED_ACTION = "contactFragmentCallCLickedAction";

  private static final String CONTACT_FRAGMENT_EMAIL_CLICKED_ACTION = "contactFragmentEmailCLickedAction";

  private RecyclerView recyclerView;

  private SmartRecyclerAdapter smartRecyclerAdapter;

  private TextView title;

  private List<ContactListItemWrapper.ContactItemWrapper> wrappers;

  private TextView delegateNameTextView;

  /**
   * Request code for the app settings screen opened from showNeverAskForCall; onActivityResult
   * recognises its return by this value, which differs from the dispatcher's own code 1.
   */
  private static final int REQUEST_PERMISSION_CODE = 1001;

  /**
   * Stays null when the user cannot be retrieved; the trainer name is then left unset, and the
   * phone and email items do nothing.
   */
  private User user;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener() {
    // A new listener is built on each call, and its filter subscribes to the three contact actions
    // only.
    return new AppPublics.BroadcastListener() {
      @Override
      public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContactFragment.CONTACT_FRAGMENT_CALENDAR_CLICKED_ACTION);
        intentFilter.addAction(ContactFragment.CONTACT_FRAGMENT_CALL_CLICKED_ACTION);
        intentFilter.addAction(ContactFragment.CONTACT_FRAGMENT_EMAIL_CLICKED_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent) {
        if (ContactFragment.CONTACT_FRAGMENT_CALENDAR_CLICKED_ACTION.equals(intent.getAction())) {
          if (Smartable.log.isDebugEnabled()) {
            Smartable.log.debug("clicked on meetings");
          }
          // Navigation is delegated by broadcasting a fragment selection with MeetingsFragment as
          // the extra, so that a receiver elsewhere can switch screens.
          final Intent selectionIntent = new Intent("onFragmentSelectedAction");
          selectionIntent.putExtra("extras_fragment", MeetingsFragment.class);
          LocalBroadcastManager.getInstance(ContactFragment.this.getContext()).sendBroadcast(selectionIntent);
        } else if (ContactFragment.CONTACT_FRAGMENT_CALL_CLICKED_ACTION.equals(intent.getAction()) && user != null) {
          // Dials at once if CALL_PHONE is already granted; otherwise it asks for the permission
          // and resumes in onRequestPermissionsResult.
          ContactFragmentPermissionsDispatcher.callWithPermissionCheck(ContactFragment.this);
        } else if (ContactFragment.CONTACT_FRAGMENT_EMAIL_CLICKED_ACTION.equals(intent.getAction()) && user != null) {
          // The mailto URI carries the trainer's email, the subject is prefilled from resources,
          // and the chooser lets the user pick the mail app.
          final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", user.trainerEmail, null));
          emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_email_subject));
          startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_email_chooser_title)));
        }
      }
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    /**
     * Case for the "User never check again the box" scenario
     */
    if (requestCode == REQUEST_PERMISSION_CODE) {
      // Returning from the settings screen re-runs the check, so the dialer opens if the
      // permission was granted there, and otherwise the request path runs again.
      ContactFragmentPermissionsDispatcher.callWithPermissionCheck(this);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    // Exceptions from the parent propagate, but a cache failure below is only logged and reported,
    // which leaves user null instead of aborting the fragment.
    super.onRetrieveBusinessObjects();
    try {
      // Language, id and token come from preferences and are null if they were never stored.
      user = NuxeAcademyServices.getInstance()
          .getUser(true, false, this.getPreferences().getString("language", null),
              this.getPreferences().getString("id", null), this.getPreferences().getString("token", null));
    } catch (Values.CacheException cacheException) {
      if (log.isWarnEnabled()) {
        log.warn("Cannot retrieve the user", cacheException);
      }
      this.getAggregate().getExceptionHandler().reportIssueIfNecessary(true, cacheException);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarding is needed because the dispatcher made its request through this fragment, so the
    // result arrives here first.
    ContactFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  @Override
  public void onFulfillDisplayObjects() {
    title.setText(R.string.contact_title);
    if (user != null) {
      // The format resource takes the first name and then the last name, in that order.
      delegateNameTextView.setText(String.format(getString(R.string.contact_delegate_name), user.trainerFirstName, user.trainerName));
    }
    // Items are appended in display order (meeting, phone, email), and each binds a label, an icon
    // and the action it broadcasts.
    wrappers.add(new ContactListItemWrapper.ContactItemWrapper(new ContactListItem(getString(R.string.meeting), R.drawable.ic_calendar,
        ContactFragment.CONTACT_FRAGMENT_CALENDAR_CLICKED_ACTION)));
    wrappers.add(new ContactListItemWrapper.ContactItemWrapper(
        new ContactListItem(getString(R.string.contact_by_phone), R.drawable.ic_phone, ContactFragment.CONTACT_FRAGMENT_CALL_CLICKED_ACTION)));
    wrappers.add(new ContactListItemWrapper.ContactItemWrapper(
        new ContactListItem(getString(R.string.contact_by_email), R.drawable.ic_mail, ContactFragment.CONTACT_FRAGMENT_EMAIL_CLICKED_ACTION)));
    // The adapter is created only here, once the wrapper list is complete.
    smartRecyclerAdapter = new SmartRecyclerAdapter(getContext(), true);
    smartRecyclerAdapter.setWrappers(wrappers);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(smartRecyclerAdapter);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView) {
    // The wrapper list must exist before onFulfillDisplayObjects appends to it.
    wrappers = new ArrayList<ContactListItemWrapper.ContactItemWrapper>();
    // Retrieve the layout elements
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    title = (TextView) rootView.findViewById(R.id.fragmentTitle);
    delegateNameTextView = (TextView) rootView.findViewById(R.id.delegateName);
  }

  final void call() {
    final Intent intent = new Intent(Intent.ACTION_DIAL);
    // Reads user.trainerPhone without a null check, so it relies on the user having been
    // retrieved.
    intent.setData(Uri.fromParts("tel", user.trainerPhone, null));
    startActivity(intent);
  }

  final void showNeverAskForCall() {
    // The snackbar is anchored to the drawer of the hosting MainActivity, so this fragment must be
    // shown by that activity.
    Snackbar.make(((MainActivity) getActivity()).drawer, R.string.contact_permission_settings, Snackbar.LENGTH_LONG)
        .setAction(R.string.open_settings, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            // Started for result so that onActivityResult can retry the permission check when the
            // user leaves the settings screen.
            startActivityForResult(intent, REQUEST_PERMISSION_CODE);
          }
        }).show();
  }

}
