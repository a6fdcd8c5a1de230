/*
 * Inflates the view through the parent and writes a fixed version label into its version text
 * view.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;

public class DisplayingVersionFragment
    extends NuxeAcademyFragment {

  private TextView versionTextview;

  @SuppressWarnings("deprecation")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);
    versionTextview = ((TextView) view.findViewById(R.id.versionTextView));
    // The text is a literal and is not read from build data.
    versionTextview.setText("1.18");
    return view;
  }
}
