package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.FormActivity;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

/**
 * Introduction to the "parfum des possibles" form, shown by PdpIntroActivity. Its button opens the
 * form; when the form is reset and finished, the user is back here.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_pdp_intro)
public final class PdpIntroFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private TextView title;

  private TextView text;

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.pdp_title);
    text.setText(R.string.pdp_description);
  }

  @Override
  public void onClick(View view)
  {
    startActivity(new Intent(getContext(), FormActivity.class));
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    text = (TextView) view.findViewById(R.id.pdpIntroText);
    view.findViewById(R.id.pdpIntroStart).setOnClickListener(this);
  }

}
