/*
 * Shows one store product passed in the fragment arguments and lets the user buy it. Views are
 * bound in onRetrieveDisplayObjectsCustom and the product is read in onRetrieveBusinessObjects,
 * and onFulfillDisplayObjects needs both of these to be done first. Tapping the choose button asks
 * for confirmation, and buyProduct then posts the choice to NuxeAcademyServices inside a guarded
 * command. On success it sends a local broadcast that asks for StoreEndFragment with the same
 * product. On failure it shows a dialog, which offers a retry only for errors that are not API
 * errors.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.APIErrorMessage;
import com.ixvibex.mynuxeacademy.bo.Store;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Fragment showing the details of a selected product
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_store_product_detail)
public final class StoreProductDetailFragment extends NuxeAcademyFragment implements View.OnClickListener {

    /**
     * Fragment title
     */
    private TextView title;

    /**
     * Product name
     */
    private TextView productName;

    /**
     * Product price
     */
    private TextView productPrice;

    /**
     * Product description
     */
    private TextView productDescription;

    /**
     * Product image
     */
    private ImageView productImage;

    /**
     * Choose button
     */
    private Button choose;

    /**
     * Progress dialog
     */
    private ProgressDialog dialog;

    /**
     * Product to display
     */
    private Store.Data.Product product;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        // If there are no arguments, or no "businessObject" entry, product stays null and
        // onFulfillDisplayObjects shows the error layout.
        if (getArguments() != null) {
            product = (Store.Data.Product) getArguments().getSerializable("businessObject");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFulfillDisplayObjects() {
        // The error branch never attaches a click listener to choose, so onClick is only reachable
        // when product is non-null and can dereference it without a check.
        if (product != null) {
            title.setText(R.string.menu_store_product);
            BitmapDownloader.getInstance().get(false, false, productImage, product.image, new DownloadSpecs.TemporaryImageSpecs(R.drawable.store_product_placeholder), getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
            productName.setVisibility(View.VISIBLE);
            productName.setText(product.nom);
            productPrice.setVisibility(View.VISIBLE);
            // product.etoiles is substituted into the store_star_price format string.
            productPrice.setText(String.format(getString(R.string.store_star_price), product.etoiles));
            productDescription.setText(product.description);
            choose.setOnClickListener(this);
        } else {
            title.setText(R.string.challenge_title_error);
            productImage.setVisibility(View.INVISIBLE);
            productName.setVisibility(View.INVISIBLE);
            productPrice.setVisibility(View.INVISIBLE);
            productDescription.setText(R.string.store_product_error);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        if (view == choose) {
            // A product type other than 1, 2 or 3 leaves this empty, so the message shown is just
            // a leading space and the buy confirmation text.
            String confirm = "";
            if (product.type == 1) {
                confirm = getString(R.string.store_thanks_text);
            } else if (product.type == 2) {
                confirm = getString(R.string.store_gift_thanks_text);
            } else if (product.type == 3) {
                confirm = getString(R.string.store_spa_thanks_text);
            }
            confirm = confirm + " " + getString(R.string.store_buy_confirmation);
            // Only the positive button starts the purchase. The negative button has no listener
            // and simply dismisses the dialog.
            new AlertDialog.Builder(getContext()).
                    setMessage(confirm).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    buyProduct();
                }
            }).setNegativeButton(R.string.dialog_no, null).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView) {
        // These fields are dereferenced unconditionally in onFulfillDisplayObjects, so binding
        // must happen before it, and every id must exist in the fragment_store_product_detail
        // layout.
        title = (TextView) rootView.findViewById(R.id.fragmentTitle);
        productName = (TextView) rootView.findViewById(R.id.productName);
        productPrice = (TextView) rootView.findViewById(R.id.productPrice);
        productDescription = (TextView) rootView.findViewById(R.id.productDescription);
        productImage = (ImageView) rootView.findViewById(R.id.productImage);
        choose = (Button) rootView.findViewById(R.id.productButton);
    }

    /**
     * Buy a product
     */
    private void buyProduct() {
        dialog = ProgressDialog.show(getContext(), "", getString(R.string.store_buy_product), true);
        dialog.show();

        // The same progress dialog is handed to the guarded command, together with the activity
        // and the failure label that is also used in the log line below.
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Cannot buy the product", "", "", dialog) {
            @Override
            protected void runGuardedDialog() throws NuxeAcademyServices.APIException {
                // Language, region and user id come from preferences with null defaults, and the
                // product id is sent as a decimal string.
                APIErrorMessage response = NuxeAcademyServices.getInstance().postProductChoice(getPreferences().getString("language", null),
                        getPreferences().getString("region", null),
                        getPreferences().getString("id", null),
                        String.valueOf(product.id));
                // A non-null APIErrorMessage means the server rejected the choice. Rethrowing it
                // as an APIException carrying response.error sends it to onThrowable, where its
                // text is shown as is.
                if (response != null) {
                    throw new NuxeAcademyServices.APIException(response.error);
                }
                // Navigation happens only after a successful post. The purchased product is passed
                // on under the same "businessObject" key that this fragment reads its own
                // arguments from.
                Bundle bundle = new Bundle();
                bundle.putSerializable("businessObject", product);
                onFragmentSelected(StoreEndFragment.class, bundle);
            }

            @Override
            public Throwable onThrowable(final Throwable throwable) {
                if (Smartable.log.isWarnEnabled()) {
                    Smartable.log.warn("Cannot buy the product", throwable);
                }
                final String message;
                final int positiveButtonStringRes;
                final boolean displayNegativeButton;
                // A server-side rejection gets an OK-only dialog showing the server message, with
                // no retry. Any other throwable, such as a network failure, gets the generic
                // selection error with Yes/No buttons.
                if (throwable instanceof NuxeAcademyServices.APIException) {
                    message = throwable.getMessage();
                    positiveButtonStringRes = android.R.string.ok;
                    displayNegativeButton = false;
                } else {
                    message = getString(R.string.store_product_selection_error);
                    positiveButtonStringRes = R.string.dialog_yes;
                    displayNegativeButton = true;
                }
                // The dialog is built and shown inside a Runnable posted to the fragment's
                // handler, not directly in this callback.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(message);
                        builder.setPositiveButton(positiveButtonStringRes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Yes retries by calling buyProduct again, which opens a fresh
                                // progress dialog and a new command. For API errors OK only closes
                                // the dialog.
                                if (displayNegativeButton) {
                                    buyProduct();
                                }
                            }
                        });
                        if (displayNegativeButton) {
                            builder.setNegativeButton(R.string.dialog_no, null);
                        }
                        builder.show();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Broadcast the selection of a fragment
     *
     * @param clazz  the fragment class to display
     * @param bundle the arguments associated to the fragment
     */
    private void onFragmentSelected(Class<? extends Fragment> clazz, Bundle bundle) {
        // Whatever receiver handles the switch must listen for this action and read the same two
        // extra keys. The class goes in as a Serializable extra, next to the argument bundle.
        Intent intent = new Intent("onFragmentSelectedAction");
        intent.putExtra("extras_fragment", clazz);
        intent.putExtra("extras_bundle", bundle);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
