/*
 * Shows the signed-in user's vouchers in a list and lets the user call a hotline number by tapping
 * a text view. The user is loaded in onRetrieveBusinessObjects with the language, id and token
 * read from preferences. Views are bound in onRetrieveDisplayObjectsCustom, and
 * onFulfillDisplayObjects needs both the user and the views to fill the list. Every call attempt
 * goes through VoucherFragmentPermissionsDispatcher, which either runs call or asks for the phone
 * permission. A permanent refusal leads to a snackbar that opens the app settings, and returning
 * from them runs the check again.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_voucher)
public final class VoucherFragment extends NuxeAcademyFragment implements View.OnClickListener {

    /**
     * Request code for the app settings screen opened from the snackbar. It differs from the
     * dispatcher's own request code 2, so onActivityResult can recognise a return from settings.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;
    private User user;
    private VoucherAdapter voucherAdapter;

    private TextView fragmentTitle;
    private ListView listView;
    private TextView hotline;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen runs the permission check again. If the permission
        // was granted there the call starts, otherwise the system request is made again; any other
        // request code goes to the parent.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                VoucherFragmentPermissionsDispatcher.callWithPermissionCheck(this);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher calls call when the permission is granted, or shows the settings snackbar
        // when the system will no longer ask.
        VoucherFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onRetrieveBusinessObjects()
            throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        try {
            // Language, id and token come from the fragment preferences and are null when absent.
            user = NuxeAcademyServices.getInstance().getUser(true, false, getPreferences().getString("language", null), getPreferences().getString("id", null), getPreferences().getString("token", null));
        } catch (Values.CacheException exception) {
            // Wrapping the cache failure lets the lifecycle treat the user as unavailable instead
            // of going on with a null user.
            throw new LifeCycle.BusinessObjectUnavailableException("Cannot retrieve the user", exception);
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        fragmentTitle.setText(R.string.menu_title_voucher);
        voucherAdapter = new VoucherAdapter(getContext(), user.vouchers);
        listView.setAdapter(voucherAdapter);
        hotline.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A tap never dials directly; the dispatcher chooses between call and a permission
        // request.
        VoucherFragmentPermissionsDispatcher.callWithPermissionCheck(this);
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View layout) {
        fragmentTitle = (TextView) layout.findViewById(R.id.fragmentTitle);
        hotline = (TextView) layout.findViewById(R.id.voucherHotline);
        listView = (ListView) layout.findViewById(android.R.id.list);
    }

    /**
     * Package-private so the dispatcher can invoke it. ACTION_CALL dials at once, without a
     * confirmation screen, which is why it is only reached after the CALL_PHONE check.
     */
    void call() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + getString(R.string.voucher_phone_number)));
        startActivity(intent);
    }

    void showNeverAskForCall() {
        // The cast requires the host activity to be MainActivity, whose drawer anchors the
        // snackbar.
        Snackbar.make(((MainActivity) getActivity()).drawer, R.string.contact_permission_settings, Snackbar.LENGTH_LONG).setAction(R.string.open_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                // Started for a result with REQUEST_PERMISSION_CODE, so that returning from
                // settings triggers the permission check again in onActivityResult.
                startActivityForResult(intent, REQUEST_PERMISSION_CODE);
            }
        }).show();
    }

    /**
     * Binds each voucher to a voucher_item_row: the description as title, the added date formatted
     * for the locale, and the amount inserted into the voucher_value string.
     */
    private final static class VoucherAdapter
            extends ArrayAdapter<User.Voucher> {

        public VoucherAdapter(final Context context, final List<User.Voucher> vouchers) {
            super(context, R.layout.voucher_item_row, vouchers);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final User.Voucher voucher = getItem(position);
            VoucherViewHolder viewHolder;
            View view = convertView;
            // A recycled row already carries its holder in its tag, so the three view lookups run
            // only when a new row is inflated.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.voucher_item_row, parent, false);
                viewHolder = new VoucherViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.voucherTitle);
                viewHolder.date = (TextView) view.findViewById(R.id.voucherDate);
                viewHolder.value = (TextView) view.findViewById(R.id.voucherValue);
                view.setTag(viewHolder);
            } else {
                viewHolder = (VoucherViewHolder) view.getTag();
            }
            viewHolder.title.setText(voucher.description);
            viewHolder.date.setText(getDateFormatted(getContext(), voucher.added));
            viewHolder.value.setText(getContext().getString(R.string.voucher_value, voucher.amount));
            return view;
        }

        /**
         * The value "0000-00-00" gives an empty string. Any other value is parsed as yyyy-MM-dd
         * and printed again with the device's long date pattern, so the order of day, month and
         * year follows the user's locale.
         */
        private String getDateFormatted(Context context, String dateStr) {
            if (dateStr.equals("0000-00-00")) {
                return "";
            }
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getLongDateFormat(context);
            String longDatePattern = sdf.toLocalizedPattern();
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd");
            Date orderDate = null;
            try {
                orderDate = inSdf.parse(dateStr);
            } catch (ParseException e) {
                if (Smartable.log.isWarnEnabled()) {
                    Smartable.log.warn("Cannot parse the date", e);
                }
            }
            SimpleDateFormat outSdf = new SimpleDateFormat(longDatePattern);
            return outSdf.format(orderDate);

        }

        /**
         * Holds the row's three text views and is stored as the row tag.
         */
        private static class VoucherViewHolder {
            public TextView title;
            public TextView date;
            public TextView value;
        }
    }

}
