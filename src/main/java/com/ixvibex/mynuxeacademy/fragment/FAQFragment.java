/*
 * Shows the FAQ entries fetched from NuxeAcademyServices, using the language, region and id
 * preferences, as a list the user can search. onRetrieveDisplayObjectsCustom binds the views and
 * creates the adapter, onRetrieveBusinessObjects fetches and wraps the entries, and
 * onFulfillDisplayObjects wires the listeners and attaches the adapter, so it relies on both
 * having run first. Each text change filters faq.dataList and edits the shared wrappers list in
 * place, with one remove or insert notification per row rather than a full reset. Taps on rows
 * reach onClick through RecyclerTouchListener and toggle one selected position in the adapter, and
 * both a tap and the search key hide the keyboard.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Faq;
import com.ixvibex.mynuxeacademy.wrapper.FAQWrappers;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_faq)
public final class FAQFragment
		extends NuxeAcademyFragment
		implements TextWatcher,
		TextView.OnEditorActionListener,
		NuxeAcademyFragment.RecyclerClickListener
{

	private RecyclerView recyclerView;

	private SmartRecyclerAdapter adapter;

	private TextView emptyView;

	/**
	 * Rows currently shown. The adapter is handed this same list, and onTextChanged edits it in
	 * place, so it stays in the relative order of faq.dataList.
	 */
	private final List<SmartRecyclerViewWrapper<Faq.Data>> wrappers = new ArrayList<>();

	private EditText searchEditText;

	/**
	 * -1 means no row is selected. onClick toggles it and every text change resets it.
	 */
	private int selectedPosition = -1;

	/**
	 * Full server result. The filter always searches this, never the filtered wrappers.
	 */
	private Faq faq;

	private TextView title;

	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException
	{
		super.onRetrieveBusinessObjects();

		try
		{
			// getString falls back to null when a key is missing, so any of the three values can
			// be null; the fourth argument is always null.
			faq = NuxeAcademyServices.getInstance()
					.getFAQ(getPreferences().getString("language", null),
							getPreferences().getString("region", null),
							getPreferences().getString("id", null), null);
			// Cleared so that a second retrieval does not append duplicates to rows left from an
			// earlier pass.
			wrappers.clear();
			// On recuperer les items de l'objet
			for (Faq.Data item : faq.dataList)
			{
				wrappers.add(new FAQWrappers.FAQDataWrapper(item));
			}

		}
		catch (Exception exception)
		{
			if (log.isErrorEnabled())
			{
				log.error("Error during the call of FAQ");
			}
			// Any failure, including a NullPointerException from a null faq or dataList in the
			// loop above, is wrapped so the lifecycle treats the business objects as unavailable.
			throw new LifeCycle.BusinessObjectUnavailableException(exception);
		}
	}

	@Override
	public void onFulfillDisplayObjects()
	{
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnEditorActionListener(this);
		title.setText(R.string.menu_faq_train);
		adapter.setWrappers(wrappers);
		recyclerView.setAdapter(adapter);
		// RecyclerTouchListener calls back onClick with this fragment as the listener.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), this));

		if (wrappers.size() > 0)
		{
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Row positions shift as entries are filtered, so the selection is dropped rather than
		// left on whatever row takes its index.
		selectedPosition = -1;
		adapter.setSelectedPositionItem(selectedPosition);
		// The query and both fields are uppercased, so matching ignores case, and a query that is
		// blank after trim keeps every entry. For example, typing " pass " becomes "PASS" and
		// keeps any entry whose question or reponse contains "Pass", "pass" or "PASS".
		final String text = s.toString().trim().toUpperCase();
		final List<Faq.Data> items = new ArrayList<>();

		for (Faq.Data entry : faq.dataList)
		{
			if (TextUtils.isEmpty(text) || entry.question.toUpperCase().contains(text) || entry.reponse.toUpperCase().contains(text))
			{
				items.add(entry);
			}
		}

		// Pour supprimer
		// Walks backwards so removing index i does not shift the indices still to be visited,
		// and notifyItemRemoved(i) gets the current position.
		for (int i = wrappers.size() - 1; i >= 0; i--)
		{
			if (!items.contains(wrappers.get(i).getBusinessObject()))
			{
				wrappers.remove(i);
				// setWrappers is called before each notify, so the adapter holds the list as it is
				// after the change.
				adapter.setWrappers(wrappers);
				adapter.notifyItemRemoved(i);
			}

		}

		// ajout
		// Walks the matches in server order and inserts each missing one at index i. Once the
		// entries that no longer match are removed, and after earlier inserts, index i in wrappers
		// lines up with index i in items, so the adapter is told the real position. Membership
		// relies on Faq.Data equality.
		for (int i = 0; i < items.size(); i++)
		{
			final Faq.Data item = items.get(i);
			boolean find = false;
			for (SmartRecyclerViewWrapper<Faq.Data> wrapper : wrappers)
			{
				if (wrapper.getBusinessObject().equals(item))
				{
					find = true;
					break;
				}
			}
			if (!find)
			{
				wrappers.add(i, new FAQWrappers.FAQDataWrapper(item));
				adapter.setWrappers(wrappers);
				adapter.notifyItemInserted(i);
			}
		}

		if (wrappers.size() > 0)
		{
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Only the keyboard's search key is handled. Returning false in both branches leaves the
		// event unconsumed.
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			searchEditText.clearFocus();

			final Context context = getContext();
			final Activity activity = this.getActivity();
			if (context != null)
			{
				final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when the activity has a focused view and the field
				// is attached to a window, which gives a non-null token.
				if (inputMethodManager != null && activity != null && activity.getCurrentFocus() != null)
				{
					final IBinder windowToken = searchEditText.getWindowToken();
					if (windowToken != null)
					{
						inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
					}
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void onClick(View view, int position)
	{
		// Toggles selection: tapping row 3 selects it, tapping row 3 again sets -1 and clears it,
		// and tapping row 5 then moves the selection to 5.
		if (selectedPosition != position)
		{
			selectedPosition = position;
			adapter.setSelectedPositionItem(selectedPosition);
		}
		else
		{
			selectedPosition = -1;
			adapter.setSelectedPositionItem(selectedPosition);
		}

		// Same focus-clearing and keyboard-hiding steps as the search action.
		searchEditText.clearFocus();
		final Context context = getContext();
		final Activity activity = this.getActivity();
		if (context != null)
		{
			final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null && activity != null && activity.getCurrentFocus() != null)
			{
				final IBinder windowToken = searchEditText.getWindowToken();
				if (windowToken != null)
				{
					inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		}
	}

	/**
	 * Turns raw touches on the list into click callbacks. The detector's listener overrides only
	 * onSingleTapUp to return true, so a tap is what makes onTouchEvent report true.
	 */
	private static final class RecyclerTouchListener
			implements RecyclerView.OnItemTouchListener
	{

		private GestureDetector gestureDetector;

		private NuxeAcademyFragment.RecyclerClickListener clickListener;

		public RecyclerTouchListener(Context context, final NuxeAcademyFragment.RecyclerClickListener clickListener)
		{
			this.clickListener = clickListener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					return true;
				}

			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
		{
			// Finds the row under the touch point; a touch between rows or past the last row
			// yields null and no click.
			final View child = rv.findChildViewUnder(e.getX(), e.getY());
			if (child != null && clickListener != null && gestureDetector.onTouchEvent(e))
			{
				clickListener.onClick(child, rv.getChildPosition(child));
			}
			// Never intercepts, so rows and scrolling still receive every event.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e)
		{

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
		{

		}
	}

	@Override
	protected void onRetrieveDisplayObjectsCustom(View view)
	{
		title = (TextView) view.findViewById(R.id.fragmentTitle);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_faq);
		// The layout manager is set here, while the adapter is attached only later, in
		// onFulfillDisplayObjects.
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new SmartRecyclerAdapter(getContext());
		emptyView = (TextView) view.findViewById(R.id.emptyView);
		searchEditText = (EditText) view.findViewById(R.id.searchEditText);
	}
}
