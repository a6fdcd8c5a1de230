/*
 * Builds the side menu, whose entries depend on the stored region and on whether the user holds
 * vouchers, and turns item taps into local broadcasts. onRetrieveBusinessObjects assembles the
 * items and the adapter, onFulfillDisplayObjects binds them to the list, and onItemClick maps the
 * tapped row back to a fixed six-entry numbering before broadcasting a fragment class or a logout.
 * The list slides in when its view is created and slides out on a DRAWER_OUT_ACTION broadcast. The
 * settings map and the voucherAvailable flag are shared state, and the click mapping must read
 * them exactly as the item builder did.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.DrawerMenuItem;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_drawer)
public final class DrawerFragment
    extends NuxeAcademyFragment
    implements AdapterView.OnItemClickListener, AppPublics.BroadcastListenerProvider {

  /**
   * Public so that other components can broadcast it to play the drawer's exit animation.
   */
  public static final String DRAWER_OUT_ACTION = "drawerOutAction";

  /**
   * The list view listing the various menu items.
   */
  private ListView listView;

  /**
   * Contains the informations dispayed in the menu.
   */
  private DrawerMenuAdapter menuAdapter;

  /**
   * Loaded while the items are built and read again on each click, so both steps see the same
   * region and language.
   */
  private Map<String, String> settings;

  /**
   * Set only when the FR region applies and the user has at least one voucher; it stays false if
   * the user lookup fails.
   */
  private boolean voucherAvailable;

  @Override
  public final AppPublics.BroadcastListener getBroadcastListener() {
    return new AppPublics.BroadcastListener() {
      @Override
      public final IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DrawerFragment.DRAWER_OUT_ACTION);
        return intentFilter;
      }

      @Override
      public final void onReceive(Intent intent) {
        if (DrawerFragment.DRAWER_OUT_ACTION.equals(intent.getAction())) {
          // The animation is loaded fresh and the list's current one is cleared first, so a
          // drawer-out replaces a drawer-in that is still running.
          final Animation animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_out);
          animationOut.cancel();
          listView.clearAnimation();
          listView.startAnimation(animationOut);
        }
      }
    };
  }

  @SuppressWarnings("deprecation")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);

    // listView must already be assigned when the parent's onCreateView returns, since it is
    // animated right after.
    final Animation animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_in);
    animationIn.cancel();
    listView.clearAnimation();
    listView.startAnimation(animationIn);

    return view;
  }

  @Override
  public final void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    super.onRetrieveBusinessObjects();

    final List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();

    items.add(new DrawerMenuItem(getString(R.string.menu_title_train), R.drawable.ic_home_train_small));
    items.add(new DrawerMenuItem(getString(R.string.menu_title_play), R.drawable.ic_home_play_small));

    settings = Tools.getSettings(getContext());
    // The voucher, account and contact entries go between play and logout, which is the order
    // onItemClick assumes.
    if (settings.get("region") != null && "FR".equals(settings.get("region"))) {

      // VOUCHER
      try {
        final User user = NuxeAcademyServices.getInstance()
            .getUser(true, false, getPreferences().getString("language", null),
                getPreferences().getString("id", null), getPreferences().getString("token", null));
        // A null or empty voucher list leaves the voucher entry out, and so does a CacheException,
        // while account and contact are still added.
        if (user.vouchers != null && user.vouchers.size() > 0) {
          voucherAvailable = true;
          items.add(new DrawerMenuItem(getString(R.string.menu_title_voucher), R.drawable.ic_home_voucher_small));
        }
      } catch (Values.CacheException e) {
        if (log.isWarnEnabled()) {
          log.warn("Cannot retrieve the user", e);
        }
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, e);
      }

      // ACCOUNT AND CONTACT
      items.add(new DrawerMenuItem(getString(R.string.menu_title_account), R.drawable.ic_home_account_small));
      items.add(new DrawerMenuItem(getString(R.string.menu_title_contact), R.drawable.ic_home_contact_small));
    }

    items.add(new DrawerMenuItem(getString(R.string.menu_title_logout), R.drawable.ic_home_logout));

    menuAdapter = new DrawerMenuAdapter(getContext(), items);
  }

  @Override
  public final void onFulfillDisplayObjects() {
    this.listView.setAdapter(menuAdapter);
    this.listView.setOnItemClickListener(this);
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Without the "FR" region, only the train, play and logout items are listed
    if (!"FR".equals(settings.get("region")) && position > 1) {
      position += 3;
    } else if (!voucherAvailable && position > 1) {
      position += 1;
    }
    switch (position) {
      case 0:
        onDrawerItemSelected(TrainFragment.class);
        break;
      case 1:
        // Entry 1 opens GameAndChallengeFragment when the stored language is fr, ignoring case,
        // and PlayFragment otherwise.
        if (settings.get("language").equalsIgnoreCase("fr")) { // Excellence challenge menu item
          onDrawerItemSelected(GameAndChallengeFragment.class);
        } else { // play menu item
          onDrawerItemSelected(PlayFragment.class);
        }
        break;
      case 2:
        onDrawerItemSelected(VoucherFragment.class);
        break;
      case 3:
        onDrawerItemSelected(AccountFragment.class);
        break;
      case 4:
        onDrawerItemSelected(ContactFragment.class);
        break;
      case 5:
        // Logout sends a separate action that carries no fragment class; a position that matches
        // no case is ignored.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("onLogoutAction"));
        break;
    }
  }

  @Override
  protected final void onRetrieveDisplayObjectsCustom(View rootView) {
    listView = (ListView) rootView.findViewById(android.R.id.list);
  }

  /**
   * Sends the selected fragment class under the businessObject extra, for a receiver of
   * onDraweritemSelectedAction to display.
   */
  private void onDrawerItemSelected(Class<? extends Fragment> fragmentClass) {
    Intent intent = new Intent("onDraweritemSelectedAction");
    intent.putExtra("businessObject", fragmentClass);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  /**
   * Shows each DrawerMenuItem as an icon and title row, and reuses recycled rows through a view
   * holder stored in the row's tag.
   */
  public static final class DrawerMenuAdapter
      extends ArrayAdapter<DrawerMenuItem> {

    public DrawerMenuAdapter(Context context, List<DrawerMenuItem> menuItems) {
      // Resource id 0 is passed because getView inflates its own rows and never uses the adapter's
      // default layout.
      super(context, 0);
      this.addAll(menuItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MenuViewHolder menuViewHolder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_item_row, parent, /* attachToRoot = */false);
        menuViewHolder = new MenuViewHolder();
        menuViewHolder.icon = (ImageView) convertView.findViewById(R.id.drawerMenuImage);
        menuViewHolder.title = (TextView) convertView.findViewById(R.id.drawerMenuTitle);
        menuViewHolder.spacer = convertView.findViewById(R.id.drawerSpacer);
        convertView.setTag(menuViewHolder);
      } else {
        menuViewHolder = (MenuViewHolder) convertView.getTag();
      }

      final DrawerMenuItem item = getItem(position);
      // An icon value of 0 means no icon, and the image is then removed from the layout instead of
      // being left blank.
      if (item.icon != 0) {
        final Drawable drawable = ContextCompat.getDrawable(getContext(), item.icon);
        menuViewHolder.icon.setImageDrawable(drawable);
        menuViewHolder.icon.setVisibility(View.VISIBLE);

      } else {
        menuViewHolder.icon.setVisibility(View.GONE);
      }
      menuViewHolder.title.setText(item.title);
      // The spacer shows only under the row whose title equals the play label, separating the
      // first two entries from the rest, and it is reset to GONE otherwise because rows are
      // recycled.
      if (item.title.equals(getContext().getResources().getString(R.string.menu_title_play))) {
        menuViewHolder.spacer.setVisibility(View.VISIBLE);
      } else {
        menuViewHolder.spacer.setVisibility(View.GONE);
      }

      return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip the lookups.
     */
    private static final class MenuViewHolder {

      public ImageView icon;
      public TextView title;
      public View spacer;
    }

  }

}
