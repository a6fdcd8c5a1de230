/*
 * Lets the user pick a language and a region from two spinners and, on validate, broadcasts their
 * codes locally. onFulfillDisplayObjects fills both spinners from string-array resources and
 * preselects the device language and the region whose code is FR; region names are sorted and then
 * followed by extra end names. Changing the language resets the application locale and rebuilds
 * the fragment's view. onClick maps the shown selections back to codes through the resource order
 * and sends them in an onRegionValidatedAction intent. onRetrieveDisplayObjectsCustom must have
 * bound the views before the other methods run.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Region and language selection
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_select_region)
public final class SelectRegionFragment
        extends NuxeAcademyFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Extra keys under which onClick puts the chosen region code and language code into the
     * broadcast intent.
     */
    public static final String REGION_CODE_EXTRA = "regionCodeExtra";

    public static final String LANGUAGE_CODE_EXTRA = "languageCodeExtra";

    private Spinner spinnerRegion;

    private Spinner spinnerLanguage;

    private Button buttonValidate;

    /**
     * Spinner position of the language last applied; onItemSelected compares against it so only a
     * real change resets the locale. It starts at 0, so a first callback for position 0 does
     * nothing.
     */
    private int languagePosition = 0;

    @Override
    public void onFulfillDisplayObjects()
    {
        // Spinner language
        ArrayAdapter<CharSequence> adapterLang = ArrayAdapter.createFromResource(getContext(), R.array.language_names, R.layout.spinner_item);
        adapterLang.setDropDownViewResource(R.layout.spinner_item);
        spinnerLanguage.setAdapter(adapterLang);
        // Preselects the language whose code in language_codes equals the device locale's
        // language, relying on that array lining up index by index with language_names in the
        // adapter. With no match the spinner keeps its first item.
        final String defaultLanguage = Locale.getDefault().getLanguage();
        final String[] languageCodes = getResources().getStringArray(R.array.language_codes);
        for (int i = 0; i < languageCodes.length; ++i)
        {
            if (languageCodes[i].equals(defaultLanguage))
            {
                spinnerLanguage.setSelection(i);
                break;
            }
        }

        final String defaultCountryFr = "FR"; // France country code

        String defaultRegion = ""; // region name related to France

        final String[] locationCodes = getResources().getStringArray(R.array.region_codes);
        final String[] locationNames = getResources().getStringArray(R.array.region_names);
        // France's display name is found by code here because positions change once the names are
        // sorted below.
        for (int i = 0; i < locationCodes.length; ++i)
        {
            if (locationCodes[i].equals(defaultCountryFr))
            {
                defaultRegion = locationNames[i];
                break;
            }
        }

        // Region spinner : copy of region list from resource
        final List<String> regionNamesList = new ArrayList<String>(Arrays.asList(locationNames));

        // Sort array alphabetically
        Collections.sort(regionNamesList);

        // Add regions end of list
        final String[] locationEndNames = getResources().getStringArray(R.array.region_names_end);
        // End names are appended after sorting so they stay at the bottom, outside the
        // alphabetical order.
        regionNamesList.addAll(Arrays.asList(locationEndNames));

        final ArrayAdapter<String> adapterRegion = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, regionNamesList);
        adapterRegion.setDropDownViewResource(R.layout.spinner_item);
        spinnerRegion.setAdapter(adapterRegion);

        // Select default region Fr
        for (int i = 0; i < regionNamesList.size(); ++i)
        {
            if (regionNamesList.get(i).compareTo(defaultRegion) == 0)
            {
                final int pos = i;
                // The selection is posted to the spinner's queue so it runs after the current
                // setup pass; passing false skips the animated jump.
                spinnerRegion.post(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        spinnerRegion.setSelection(pos, false);
                    }
                });
                break;
            }
        }

        spinnerLanguage.setOnItemSelectedListener(this);

        buttonValidate.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (position != languagePosition)
        {
            languagePosition = position;

            final String[] languageCodes = getResources().getStringArray(R.array.language_codes);

            // Update application locale
            NuxeAcademyApplication.setLocale(getContext(), languageCodes[position]);

            // refresh all
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onClick(View v)
    {
        final String[] languageCodes = getResources().getStringArray(R.array.language_codes);
        final String[] locationCodes = getResources().getStringArray(R.array.region_codes);
        // Names are rebuilt in unsorted resource order, plus end names, so a name's index matches
        // its entry in region_codes, unlike the sorted spinner list. For example, if the selected
        // name is the fourth resource name, regionIndex is 3 and region_codes[3] is sent.
        final List<String> regionNamesList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.region_names)));

        // Add regions end of list
        final String[] locationEndNames = getResources().getStringArray(R.array.region_names_end);
        regionNamesList.addAll(Arrays.asList(locationEndNames));

        final String currentRegion = spinnerRegion.getSelectedItem().toString();
        // If the selected name is not found, index 0 is used.
        int regionIndex = 0;
        for (int i = 0; i < regionNamesList.size(); ++i)
        {
            if (currentRegion.compareTo(regionNamesList.get(i)) == 0)
            {
                regionIndex = i;
                break;
            }
        }

        final Intent intent = new Intent("onRegionValidatedAction");
        intent.putExtra(REGION_CODE_EXTRA, locationCodes[regionIndex]);
        intent.putExtra(LANGUAGE_CODE_EXTRA, languageCodes[spinnerLanguage.getSelectedItemPosition()]);
        // The action string is the only link to receivers, which must register for
        // onRegionValidatedAction with the same local broadcast manager.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView)
    {
        spinnerRegion = (Spinner) rootView.findViewById(R.id.rsRegionSpinner);
        spinnerLanguage = (Spinner) rootView.findViewById(R.id.rsLanguageSpinner);

        buttonValidate = (Button) rootView.findViewById(R.id.rsValidateButton);
    }
}
