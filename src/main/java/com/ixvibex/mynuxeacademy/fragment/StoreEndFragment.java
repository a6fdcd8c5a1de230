/*
 * Shows a thank-you screen after a store action and offers three ways out.
 * onRetrieveBusinessObjects reads the product from the arguments. onRetrieveDisplayObjectsCustom
 * binds the two text views and registers this fragment as click listener on the three buttons.
 * onFulfillDisplayObjects writes to those views, so it relies on them being bound first. The
 * buttons either restart the main activity or broadcast which fragment to show next.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Store;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Fragment displayed when an action occurs in the store.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_store_end)
public final class StoreEndFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private TextView title;

  private TextView text;

  private Store.Data.Product product;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    Bundle data = getArguments();
    if (data != null) {
      // product stays null when there are no arguments, and onFulfillDisplayObjects then leaves
      // the body text as the layout sets it.
      product = (Store.Data.Product) data.getSerializable("businessObject");
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.store_end_title);
    if (product != null) {
      // Only types 1, 2 and 3 pick a message; any other type keeps the layout's text under the
      // title.
      if (product.type == 1) {
        text.setText(R.string.store_thanks_text);
      } else if (product.type == 2)
      {
        text.setText(R.string.store_gift_thanks_text);
      } else if (product.type == 3)
      {
        text.setText(R.string.store_spa_thanks_text);
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.goToHome) {
      Intent intent = new Intent(getContext(), MainActivity.class);
      // clear the history
      getActivity().finish();
      // The intent is built from the context before finish is called, so the main activity still
      // starts while this one closes.
      startActivity(intent);
    } else if (v.getId() == R.id.goToChallenge)
    {
      onFragmentSelected(ChallengeFragment.class);
    } else if (v.getId() == R.id.goToStore)
    {
      onFragmentSelected(StoreFragment.class);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    text = (TextView) view.findViewById(R.id.text);
    view.findViewById(R.id.goToChallenge).setOnClickListener(this);
    view.findViewById(R.id.goToHome).setOnClickListener(this);
    view.findViewById(R.id.goToStore).setOnClickListener(this);
  }

  private void onFragmentSelected(Class<? extends Fragment> fragmentClass)
  {
    Intent intent = new Intent("onFragmentSelectedAction");
    // The fragment class travels in the "extras_fragment" extra of a local broadcast with action
    // "onFragmentSelectedAction".
    intent.putExtra("extras_fragment", fragmentClass);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

}
