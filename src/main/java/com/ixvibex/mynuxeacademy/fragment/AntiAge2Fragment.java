/*
 * Runs a four-item matching quiz in a list: each product row offers a spinner of shared answer
 * labels, a last row holds a validate button, and after validation the list turns into a results
 * view. Game data is loaded for a fixed theme and game index, the adapter is built when the views
 * are looked up, and it is attached to the list after that. The answered flag and the choices map
 * are shared between the adapter and the button's click handler, and they decide which row type
 * each position shows and what it displays. Validation saves a score of 25 per correct answer and
 * may move on to the next game.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_anti_age_game_2)
public final class AntiAge2Fragment extends NuxeAcademyFragment
{

	/**
	 * Product objects, one per question row; each carries a title, color, description, image and
	 * the index of its correct entry in "responses".
	 */
	private JSONArray infos;

	/**
	 * Switches the adapter from question mode to result mode; it is set only when validation
	 * succeeds.
	 */
	private boolean answered = false;

	private ArrayAdapter<JSONObject> questionAdapter;

	private ListView listView;

	/**
	 * Identifier read from the loaded data and passed along when the score is saved.
	 */
	private int gameId;

	private int themeId;

	private int indexGame;

	private JSONObject datas;

	/**
	 * Count of correct rows; times 25 it gives the score, so 3 correct rows give 75.
	 */
	private int goodAnswers = 0;

	@Override
	public void onRetrieveBusinessObjects()
	        throws LifeCycle.BusinessObjectUnavailableException
	{
		// The data is loaded here, before any view needs it, because getCount and getView read
		// infos and datas directly.
		super.onRetrieveBusinessObjects();
		themeId = 2;
		indexGame = 1;
		datas = DataManager.getInstance().loadDataForGame(themeId, indexGame);
		gameId = datas.optInt("id");
		infos = datas.optJSONArray("products");

	}

	@Override
	public void onFulfillDisplayObjects()
	{
		// Relies on onRetrieveDisplayObjectsCustom having already created the adapter and found
		// the list; otherwise both fields are still null here.
		listView.setAdapter(questionAdapter);
	}

	@Override
	protected void onRetrieveDisplayObjectsCustom(View rootView)
	{
		questionAdapter = new QuestionAdapter(getContext());
		listView = (ListView) rootView.findViewById(R.id.antiAge2List);
	}

	/**
	 * Serves two layouts over the same positions: before validation, rows 0 to 3 are questions and
	 * row 4 is the button; after it, row 0 is the score and rows 1 onward are the products shifted
	 * by one.
	 */
	private final class QuestionAdapter
	        extends ArrayAdapter<JSONObject>
	{

		private static final int QUESTION_TYPE = 0;
		private static final int BUTTON_TYPE = 1;
		private static final int ANSWERED_TYPE = 2;
		private static final int RESULTAT_TYPE = 3;

		/**
		 * Keyed by question row index. Before validation it holds the spinner index picked for
		 * that row; validation then overwrites each value with 1 for correct or 0 for wrong, and
		 * the answered rows read that flag.
		 */
		private Map<Integer, Integer> choices = new HashMap<Integer, Integer>();

		public QuestionAdapter(Context context)
		{
			super(context, R.layout.itemview_anti_age_2_question);
		}

		@Override
		public View getView(int position, View cellView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			// A recycled view is reused only when its tag matches the wanted row type, since each
			// type has a different layout.
			if (cellView == null || (Integer) cellView.getTag() != type)
			{
				switch (type)
				{
					case ANSWERED_TYPE:
						cellView = getLayoutInflater().inflate(
						        R.layout.itemview_anti_age_2_answered, parent, false);
						cellView.setOnClickListener(null);
						cellView.setOnLongClickListener(null);
						cellView.setLongClickable(false);
						break;
					case BUTTON_TYPE:

						cellView = getLayoutInflater().inflate(
						        R.layout.itemview_anti_age_2_button, parent, false);
						break;
					case QUESTION_TYPE:
						cellView = getLayoutInflater().inflate(
						        R.layout.itemview_anti_age_2_question, parent, false);
						cellView.setOnClickListener(null);
						cellView.setOnLongClickListener(null);
						cellView.setLongClickable(false);
						break;
					case RESULTAT_TYPE:
						cellView = getLayoutInflater().inflate(
						        R.layout.itemview_anti_age_2_resultat, parent, false);
						cellView.setOnClickListener(null);
						cellView.setOnLongClickListener(null);
						cellView.setLongClickable(false);
				}
				// This tag is what the reuse check above compares against.
				cellView.setTag(type);
			}
			switch (type)
			{
				case ANSWERED_TYPE:
					// the first row holds the result, so answered rows are shifted by one
					position--;
				// The answered case falls through to here with position already reduced, so both
				// cases index infos and choices the same way.
				case QUESTION_TYPE:
					JSONObject currentJSONObject = infos.optJSONObject(position);

					TextView antiAge2Title = (TextView) cellView
					        .findViewById(R.id.antiAge2Title);
					antiAge2Title.setText((String) currentJSONObject.opt("title"));
					// parseColor throws IllegalArgumentException if the "color" string is not a
					// valid color.
					antiAge2Title.setTextColor(Color
					        .parseColor((String) currentJSONObject.opt("color")));
					Typeface centennial = ResourcesCompat.getFont(getContext(), R.font.centennial);
					antiAge2Title.setTypeface(centennial, Typeface.BOLD_ITALIC);

					TextView antiAge2Description = (TextView) cellView
					        .findViewById(R.id.antiAge2Description);
					antiAge2Description.setText((String) currentJSONObject
					        .opt("description"));

					ImageView antiAge2Image = (ImageView) cellView
					        .findViewById(R.id.antiAge2Image);
					String currentImage = "games/" + currentJSONObject.opt("image");
					Bitmap productImage = getBitmapFromAsset(currentImage);
					antiAge2Image.setImageBitmap(productImage);

					if (!answered)
					{
						final Spinner mySpinner = (Spinner) cellView
						        .findViewById(R.id.antiAgeSpinnerAnswer);

						// Every question row offers the same full list of labels from "responses";
						// index 0 counts as unanswered during validation.
						JSONArray reponses = datas.optJSONArray("responses");
						List<String> mySpinnerList = new ArrayList<String>();
						for (int i = 0; i < reponses.length(); i++)
						{
							mySpinnerList.add(reponses.optString(i));
						}

						// Creating adapter for spinner
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						        getContext(), R.layout.spinner_item, mySpinnerList);

						// Drop down layout style
						dataAdapter
						        .setDropDownViewResource(R.layout.spinner_dropddown_item);

						// attaching data adapter to spinner
						final int currentCellPosition = position;
						mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(
							        AdapterView<?> adapterView, View arg1, int position,
							        long id)
							{
								// The choice is stored by row rather than kept in the spinner, so
								// it survives the view being recycled for another row.
								choices.put(currentCellPosition, position);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0)
							{}
						});
						mySpinner.setAdapter(dataAdapter);
						// Restores this row's earlier pick when the row is bound again, possibly
						// onto a view recycled from another row.
						if (choices.containsKey(position))
						{
							mySpinner
							        .setSelection(choices.get(position).intValue());
						}
					} else
					{

						// sinon affiché que les réponses
						TextView antiAge2Answer = (TextView) cellView
						        .findViewById(R.id.antiAge2Answer);
						// The row's "response" value is the index of the correct label in
						// "responses", so this shows the right answer.
						antiAge2Answer.setText((String) datas
						        .optJSONArray("responses")
						        .opt(((int) currentJSONObject.opt("response"))));
						setCustomFont(antiAge2Answer, R.font.pala);
						TextView antiAge2MyAnswer = (TextView) cellView
						        .findViewById(R.id.antiAge2MyAnswer);
						setCustomFont(antiAge2MyAnswer, R.font.pala);
						ImageView smileyRemember = (ImageView) cellView
						        .findViewById(R.id.antiAge2smiley);
						// Here choices holds the 1 or 0 flag written by validation, not a spinner
						// index.
						Integer result = choices.get(position);
						if (result == 1)
						{
							smileyRemember
							        .setBackgroundResource(R.drawable.game_smiley_good);
						} else
						{
							smileyRemember
							        .setBackgroundResource(R.drawable.game_smiley_bad);

						}
					}
					break;
				case BUTTON_TYPE:
					// si pas répondu, pas encore validé afficher un bouton cacher
					// un list question de longuer 5 : sur la derniere ligne un
					// bouton
					Button myButton = ((Button) cellView
					        .findViewById(R.id.antiAge2Button));
					myButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							boolean isValidated = true;
							// Only the first four rows are checked, which matches the button being
							// fixed at position 4.
							for (int cellIndex = 0; cellIndex < 4; cellIndex++)
							{
								// Spinner index 0 counts as no answer; the first such row shows
								// the dialog and stops the check.
								if (choices.get(cellIndex) == 0)
								{
									isValidated = false;
									if (Smartable.log.isDebugEnabled())
									{
										Smartable.log.debug("IL MANQUE UNE REPONSE "
										        + cellIndex);
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
									        getContext());
									builder.setMessage(
									        "Merci de remplir tous les champs")
									        .setTitle("Champs manquants");
									builder.show();
									break;
								}

							}

							if (isValidated)
							{

								for (int cellIndex = 0; cellIndex < 4; cellIndex++)
								{
									JSONObject myCurrent = infos
									        .optJSONObject(cellIndex);

									// A row is correct when the chosen spinner index equals the
									// product's "response" index; for example, a choice of 2
									// against a response of 2 scores.
									if (choices.get(cellIndex) != myCurrent
									        .optInt("response"))
									{
										if (Smartable.log.isDebugEnabled())
										{
											Smartable.log.debug("MAUVAISE REPONSE "
											        + cellIndex);
										}
										choices.put(cellIndex, 0);
									} else
									{
										goodAnswers++;
										choices.put(cellIndex, 1);
									}
								}
								if (Smartable.log.isDebugEnabled())
								{
									Smartable.log.debug("ANSWERS ARE " + choices);
								}
								// Set before notifyDataSetChanged so that getItemViewType returns
								// the result types when the list redraws; setSelection(0) then
								// scrolls to the score row.
								answered = true;
								questionAdapter.notifyDataSetChanged();
								listView.setSelection(0);
								// The score is out of 100 for four rows: a goodAnswers of 4 gives
								// 100.
								DataManager.getInstance().setScoreForGame(
								        themeId, gameId, goodAnswers * 25,
								        getPreferences());

								// The next game is started only when showFinishedThemeAlert
								// returns false.
								if(!DataManager.getInstance().showFinishedThemeAlert(themeId)){
									GamesFragment.nextGame();
								}

							}
						}
					});
					break;
				case RESULTAT_TYPE:
					TextView gameScore = (TextView) cellView
					        .findViewById(R.id.scoreAntiAge2);
					// Uses the same 25-per-answer score as the one that was saved.
					gameScore.setText(String.format(
					        getString(R.string.game_result), goodAnswers * 25));
					setCustomFont(gameScore, R.font.pala);
					break;// resultat

			}
			return cellView;
		}

		@Override
		public int getCount()
		{
			// The extra row is the button before validation and the score row after it.
			return infos.length() + 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (!answered)
			{
				// Position 4 is fixed as the button, so with four products the button is the last
				// row.
				if (position != 4)
					return QUESTION_TYPE;
				else
					return BUTTON_TYPE;
			} else
			{

				if (position == 0)
					return RESULTAT_TYPE;
				else
					return ANSWERED_TYPE;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			// Must cover all four row types so the list recycles views separately for each type.
			return 4;
		}
	}
	
}
