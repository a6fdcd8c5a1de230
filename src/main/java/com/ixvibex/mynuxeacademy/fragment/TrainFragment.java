/*
 * Main training menu: binds a title and three clickable sections for brand, product search and
 * FAQ. Each click sends a local broadcast carrying the fragment class to open, leaving the switch
 * to whatever receives it. onRetrieveDisplayObjectsCustom must bind the views before
 * onFulfillDisplayObjects uses them.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * TrainFragment: Contains the buttons
 * to open the brand, product search
 * and FAQ contents.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_train)
public final class TrainFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private TextView title;
  private TextView brandTitle;
  private TextView productTitle;
  private TextView faqTitle;
  private LinearLayout brandContainer;
  private LinearLayout productContainer;
  private LinearLayout faqContainer;

  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.menu_title_train);
    productTitle.setText(R.string.train_products);
    brandTitle.setText(R.string.train_brand);
    faqTitle.setText(R.string.train_FAQ);
    // The fragment is the click listener for all three sections, and onClick tells them apart by
    // comparing view identity.
    brandContainer.setOnClickListener(this);
    productContainer.setOnClickListener(this);
    faqContainer.setOnClickListener(this);
  }

  public void onClick(View view)
  {
    if (view == brandContainer)
    {
      onFragmentSelected(BrandFragment.class);
    }
    else if (view == productContainer)
    {
      onFragmentSelected(SearchFragment.class);
    }
    else if (view == faqContainer)
    {
      onFragmentSelected(FAQFragment.class);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    title = (TextView) rootView.findViewById(R.id.fragmentTitle);
    brandTitle = (TextView) rootView.findViewById(R.id.trainBrandTitle);
    productTitle = (TextView) rootView.findViewById(R.id.trainProductTitle);
    faqTitle = (TextView) rootView.findViewById(R.id.trainFAQTitle);
    brandContainer = (LinearLayout) rootView.findViewById(R.id.trainContainerBrand);
    productContainer = (LinearLayout) rootView.findViewById(R.id.trainContainerProducts);
    faqContainer = (LinearLayout) rootView.findViewById(R.id.trainContainerFAQ);
  }

  /**
   * Sends the onFragmentSelectedAction broadcast through LocalBroadcastManager, with the Class
   * object stored under extras_fragment, so it stays inside the app.
   */
  private void onFragmentSelected(Class<? extends Fragment> classFragment)
  {
    Intent intent = new Intent("onFragmentSelectedAction");
    intent.putExtra("extras_fragment", classFragment);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

  }
}
