/*
 * Runs a drag-and-drop quiz: a question label is dragged onto one of four answer labels, each
 * shown joined to a skin image by a drawn line. onRetrieveBusinessObjects loads the game data and
 * onRetrieveDisplayObjectsCustom looks up the views. setupView needs both and runs once, after the
 * first layout pass. onDrag hit-tests the drag position against answer rectangles, then
 * responseMatch scores a drop and checkEndOfGame either shows the next product or, after four
 * drops, saves and animates the score. The hover flags, rectangles, counters and currentDragItem
 * are fields shared across these callbacks.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_hydratation_game_2)
public final class Hydratation2Fragment
		extends NuxeAcademyFragment
		implements OnDragListener, OnLongClickListener, OnTouchListener {

	/**
	 * Prepended to the "image" value from the game data to form the asset path passed to
	 * getBitmapFromAsset.
	 */
	private static final String RESOURCE_PREFIX = "games/";

	private LinearLayout reponseLayout;

	private TextView hydratationQues, textViewResult;

	private ImageView imagePeau;

	private ImageView drawingLines;

	private RelativeLayout containerRelative, layoutResult;

	private TextView tvAnswer1, tvAnswer2, tvAnswer3, tvAnswer4;

	/**
	 * Global window coordinates captured in setupView. A correctly answered label's rectangle is
	 * emptied, so later drags can neither hover nor drop on it. reponseRect's top-left converts
	 * drag coordinates into this space.
	 */
	private Rect answer1Rect, answer2Rect, answer3Rect, answer4Rect, reponseRect;

	private JSONArray products;

	/**
	 * The question view while a drag is in progress and null otherwise; onDrag ignores every event
	 * while it is null.
	 */
	private View currentDragItem;

	/**
	 * Zero-based index of the correct label for the current product: 0 means tvAnswer1 and 3 means
	 * tvAnswer4.
	 */
	private int currentGoodAnswer;

	/**
	 * resultat counts correct drops and total counts all drops. total also picks the next product
	 * and ends the game at 4.
	 */
	private int resultat, total;

	private String imageName;

	/**
	 * Each flag is true while its label is in the hover state. The location handler and
	 * hoverBackManager keep at most one of the four true.
	 */
	private boolean hover1 = false;

	private boolean hover2 = false;

	private boolean hover3 = false;

	private boolean hover4 = false;

	private boolean isInside;

	private int indexGame;

	private int themeId;

	private int gameId;

	private JSONObject dataObject;

	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException
	{
		super.onRetrieveBusinessObjects();
		// These values select the game data and are reused when saving the score and when asking
		// about the finished-theme alert.
		themeId = 3;
		indexGame = 1;
		final JSONObject gameData = DataManager.getInstance().loadDataForGame(themeId, indexGame);
		// optInt yields 0 when "id" is missing; gameId is the key under which the score is saved.
		this.gameId = gameData.optInt("id");
		this.dataObject = gameData;
	}

	@Override
	public void onFulfillDisplayObjects()
	{
		// setupView reads measured sizes and global rectangles, which are only meaningful after
		// layout. The listener removes itself after running, so setupView runs once.
		containerRelative.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				setupView();
				containerRelative.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

		});
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Only the question view starts a drag here. Its tag must be a non-null CharSequence,
		// otherwise the cast or toString throws.
		if (v == hydratationQues)
		{
			ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

			String[] mimeTypes = new String[]
			{ ClipDescription.MIMETYPE_TEXT_PLAIN };

			ClipData dragData = new ClipData(v.getTag().toString(), mimeTypes, item);

			DragShadowBuilder shadow = new View.DragShadowBuilder(v);

			currentDragItem = v;

			v.startDrag(dragData, shadow, null, 0);

			return true;
		}
		return false;
	}

	@Override
	public boolean onDrag(View v, DragEvent event)
	{
		// Only the response layout's events are handled. Returning true for it on every action
		// keeps it receiving the rest of the drag's events, including the drop.
		if (v == reponseLayout)
		{
			if (currentDragItem != null)
			{
				switch (event.getAction())
				{
					case DragEvent.ACTION_DRAG_ENTERED:
					{
						isInside = true;
						break;
					}
					case DragEvent.ACTION_DRAG_LOCATION:
					{
						// Drag coordinates are relative to reponseLayout; adding its global
						// top-left matches them to the answer rectangles. For example, left 400
						// and getX 35.7 give x 435.
						int x = (int) event.getX() + reponseRect.left;
						int y = (int) event.getY() + reponseRect.top;

						// Labels are tested in the order 2, 3, 4, 1, and the first rectangle
						// containing the point wins. Entering a new label hovers it, animates any
						// previously hovered label back and clears the other flags. Moving within
						// the same label changes nothing, because its flag is already set.
						if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y))
						{
							if (!hover2)
							{
								hover2 = true;
								hover(tvAnswer2);
								hoverBack(tvAnswer1, hover1);
								hoverBack(tvAnswer3, hover3);
								hoverBack(tvAnswer4, hover4);
								hover1 = false;
								hover3 = false;
								hover4 = false;
							}
							break;
						}
						if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y))
						{
							if (!hover3)
							{
								hover3 = true;
								hover(tvAnswer3);
								hoverBack(tvAnswer1, hover1);
								hoverBack(tvAnswer2, hover2);
								hoverBack(tvAnswer4, hover4);
								hover1 = false;
								hover2 = false;
								hover4 = false;
							}
							break;
						}
						if (!answer4Rect.isEmpty() && answer4Rect.contains(x, y))
						{
							if (!hover4)
							{
								hover4 = true;
								hover(tvAnswer4);
								hoverBack(tvAnswer1, hover1);
								hoverBack(tvAnswer2, hover2);
								hoverBack(tvAnswer3, hover3);
								hover1 = false;
								hover2 = false;
								hover3 = false;
							}
							break;
						}
						if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y))
						{
							if (!hover1)
							{
								hover1 = true;
								hover(tvAnswer1);
								hoverBack(tvAnswer2, hover2);
								hoverBack(tvAnswer3, hover3);
								hoverBack(tvAnswer4, hover4);
								hover2 = false;
								hover3 = false;
								hover4 = false;
							}
							break;
						}
						// Reached only when the point lies in no rectangle, so any hovered label
						// is animated back.
						hoverBackManager(0);
						break;
					}
					case DragEvent.ACTION_DROP:
					{
						// Uses the same coordinate conversion and test order as the location case.
						// A hit is scored; a miss only makes the question visible again.
						int x = (int) event.getX() + reponseRect.left;
						int y = (int) event.getY() + reponseRect.top;

						if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y))
						{
							responseMatch(tvAnswer2);
						}
						else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y))
						{
							responseMatch(tvAnswer3);
						}
						else if (!answer4Rect.isEmpty() && answer4Rect.contains(x, y))
						{
							responseMatch(tvAnswer4);
						}
						else if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y))
						{
							responseMatch(tvAnswer1);
						}
						else
						{
							currentDragItem.setVisibility(View.VISIBLE);
						}
						break;
					}
					case DragEvent.ACTION_DRAG_EXITED:
					{
						isInside = false;
						hoverBackManager(0);
						break;
					}
					case DragEvent.ACTION_DRAG_ENDED:
					{
						// The question reappears and currentDragItem is cleared, so the next drag
						// must set it again through onTouch or onLongClick.
						currentDragItem.setVisibility(View.VISIBLE);
						currentDragItem = null;
						hoverBackManager(0);
						break;
					}
					case DragEvent.ACTION_DRAG_STARTED:
					{
						// Both drag-starting methods set currentDragItem before startDrag, so it
						// is non-null here. Hiding the question leaves only the shadow visible.
						currentDragItem.setVisibility(View.INVISIBLE);
						isInside = false;
						break;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v == hydratationQues)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Starts the drag on the first touch, with an empty plain-text clip and the view
				// passed as local state.
				ClipData data = ClipData.newPlainText("", "");
				DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(hydratationQues);
				currentDragItem = v;
				v.startDrag(data, shadowBuilder, v, 0);
				isInside = false;
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onRetrieveDisplayObjectsCustom(View rootView)
	{
		containerRelative = (RelativeLayout) rootView.findViewById(R.id.hydratation2Container);

		reponseLayout = (LinearLayout) rootView.findViewById(R.id.reponseLayout);

		layoutResult = (RelativeLayout) rootView.findViewById(R.id.hydratation2ContainerResult);

		textViewResult = (TextView) rootView.findViewById(R.id.hydratationResult);

		hydratationQues = (TextView) rootView.findViewById(R.id.hydratationQues);

		drawingLines = (ImageView) rootView.findViewById(R.id.drawingLines);

		imagePeau = (ImageView) rootView.findViewById(R.id.hydratationImage1);

		tvAnswer1 = (TextView) rootView.findViewById(R.id.hydratationText1);
		tvAnswer2 = (TextView) rootView.findViewById(R.id.hydratationText2);
		tvAnswer3 = (TextView) rootView.findViewById(R.id.hydratationText3);
		tvAnswer4 = (TextView) rootView.findViewById(R.id.hydratationText4);

		// initialisation
		isInside = false;
		resultat = 0;
		total = 0;
	}

	public void setupView()
	{
		// The casts throw if "products" or "responses" hold other types. products needs one entry
		// per drop, because checkEndOfGame reads indexes 1 to 3.
		products = (JSONArray) dataObject.opt("products");

		final JSONArray responses = (JSONArray) dataObject.opt("responses");

		List<TextView> listText = new ArrayList<TextView>(Arrays.asList
		(
			tvAnswer1,
			tvAnswer2,
			tvAnswer3,
			tvAnswer4
		));

		JSONObject product = (JSONObject) products.opt(0);

		// Concatenating with "" shows the text "null" when the product has no "text".
		hydratationQues.setText("" + product.opt("text"));

		// The unboxing cast requires "response" to be an Integer; a missing value throws.
		currentGoodAnswer = (Integer) product.opt("response");

		answer1Rect = new Rect();
		answer2Rect = new Rect();
		answer3Rect = new Rect();
		answer4Rect = new Rect();
		reponseRect = new Rect();

		// These rectangles are read once, after layout, and every later hit test reuses them.
		reponseLayout.getGlobalVisibleRect(reponseRect);
		tvAnswer1.getGlobalVisibleRect(answer1Rect);
		tvAnswer2.getGlobalVisibleRect(answer2Rect);
		tvAnswer3.getGlobalVisibleRect(answer3Rect);
		tvAnswer4.getGlobalVisibleRect(answer4Rect);

		hydratationQues.setOnLongClickListener(this);
		reponseLayout.setOnDragListener(this);
		hydratationQues.setOnTouchListener(this);

		// Only tvAnswer1 receives text from responses here.
		listText.get(0).setText((CharSequence) responses.opt(0));

		imageName = dataObject.optString("image");
		final Bitmap bitmap = getBitmapFromAsset(RESOURCE_PREFIX + imageName);
		imagePeau.setImageBitmap(bitmap);

		LayoutParams imageParams = (LayoutParams) imagePeau.getLayoutParams();

		// This is the bitmap's height/width ratio. A 400×800 bitmap gives 2.0,
		// so a measured height of 600 sets the width to 300, keeping the aspect ratio.
		float heightToWidth = (float) bitmap.getHeight() / (float) bitmap.getWidth();
		float imageWidth = (float) imagePeau.getMeasuredHeight() / heightToWidth;
		imageParams.width = Math.round(imageWidth);
		imagePeau.setLayoutParams(imageParams);

		// The bitmap matches drawingLines' laid-out size and is drawn into through canvas.
		// createBitmap throws on a zero width or height, which is another reason to wait for
		// layout.
		Bitmap temp = Bitmap.createBitmap(drawingLines.getWidth(), drawingLines.getHeight(),
			Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(temp);
		drawingLines.setImageBitmap(temp);

		// Each ratio is the fraction of drawingLines' height where a line starts; the image name
		// picks which set is used.
		if (imageName.compareTo("hydratation-skin-2.png") == 0)
		{
			putLine(canvas, tvAnswer1, 0.01);
			putLine(canvas, tvAnswer2, 0.15);
			putLine(canvas, tvAnswer3, 0.375);
			putLine(canvas, tvAnswer4, 0.58);
		}
		else
		{
			putLine(canvas, tvAnswer1, 0.16);
			putLine(canvas, tvAnswer2, 0.27);
			putLine(canvas, tvAnswer3, 0.32);
			putLine(canvas, tvAnswer4, 0.56);
		}
	}

	public void checkEndOfGame()
	{
		// Fewer than four drops means the next product is at index total; after the first drop,
		// total is 1, so products[1] is shown.
		if (total < 4)
		{
			// TODO : handle
			//  JSONArray
			//  .opt failing cases
			JSONObject product = products.optJSONObject(total);

			hydratationQues.setText("" + product.opt("text"));

			// TODO : handle
			//  other types than Integer
			currentGoodAnswer = (Integer) product.opt("response");

			hydratationQues.setVisibility(View.VISIBLE);
		}
		else
		{
			// Each correct drop is worth 25: three correct give 75 and four give 100.
			float score = resultat * 25f;

			DataManager.getInstance().setScoreForGame(this.themeId, this.gameId, (int) score, getPreferences());
			textViewResult.setText(String.format(getString(R.string.game_result), (int) score));

			// The container and the question share this animation, which starts after 500 ms and
			// keeps its end state. When it ends, the listener removes the container from its
			// parent.
			Animation animReveal = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
			animReveal.setFillAfter(true);
			animReveal.setStartOffset(500L);
			animReveal.cancel();
			animReveal.setAnimationListener(
				new SimpleAnimationListener()

				{

					@Override
					public void onAnimationEnd(Animation animation)
					{
						containerRelative.setVisibility(View.GONE);
						((ViewGroup) containerRelative.getParent()).removeView(containerRelative);
					}

				});
			containerRelative.clearAnimation();
			containerRelative.startAnimation(animReveal);
			hydratationQues.clearAnimation();
			hydratationQues.startAnimation(animReveal);
			layoutResult.setVisibility(View.VISIBLE);
			Animation animResult = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
			animResult.setStartOffset(500L);
			animResult.cancel();
			layoutResult.clearAnimation();
			layoutResult.startAnimation(animResult);

			// nextGame is called only when no finished-theme alert is shown for this theme.
			if (!DataManager.getInstance().showFinishedThemeAlert(this.themeId))
			{
				GamesFragment.nextGame();
			}
		}
	}

	private void putLine(Canvas canvas, TextView tv, double ratio)
	{
		Paint p = new Paint();
		p.setColor(ContextCompat.getColor(getContext(), R.color.game_green));
		p.setStrokeWidth(3);
		p.setAntiAlias(true);
		LayoutParams imageParams = (LayoutParams) imagePeau.getLayoutParams();

		// The line starts at 82% of the image's layout width, so a width of 300 gives 246.
		int startX = (int) Math.round(imageParams.width * 0.82);

		// startY, the line's start y, reduces to drawingLines height ×
		// ratio. For example, a height of 1000 and ratio 0.15 gives 150.
		int startY = (int) Math.round((imagePeau.getHeight() * ratio) + ((drawingLines.getHeight() - imagePeau.getHeight())
			* ratio));

		// The line ends at the response layout's left edge, shifted by the image width, and at the
		// label's vertical middle; getTop is measured within the label's parent.
		int endX = imageParams.width + reponseLayout.getLeft();

		int endY = tv.getTop() + tv.getHeight() / 2;

		canvas.drawLine(startX, startY, endX, endY, p);
	}

	private void hover(View v)
	{
		v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover));
		v.setAlpha(1);
	}

	/**
	 * Only a label whose flag was true is animated back, so untouched labels do not replay an
	 * animation.
	 */
	private void hoverBack(final View v, boolean hover)
	{
		if (hover)
		{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
			anim.setAnimationListener(new SimpleAnimationListener()
			{

				@Override
				public void onAnimationEnd(Animation animation)
				{
					v.setAlpha(1);
				}

			});
			v.startAnimation(anim);
		}
	}

	/**
	 * Index 0 is the only handled value: it restores all hovered labels and clears every flag.
	 * Other values do nothing.
	 */
	private void hoverBackManager(int index)
	{
		switch (index)
		{
			case 0:
			{
				hoverBack(tvAnswer1, hover1);
				hoverBack(tvAnswer2, hover2);
				hoverBack(tvAnswer3, hover3);
				hoverBack(tvAnswer4, hover4);

				hover1 = false;
				hover2 = false;
				hover3 = false;
				hover4 = false;
				break;
			}
		}

	}

	/**
	 * A drop is correct only when the target label's index equals currentGoodAnswer. For example,
	 * 2 dropped on tvAnswer3 scores, while a drop on tvAnswer1 flashes red. Every drop counts
	 * toward total, and checkEndOfGame always follows.
	 */
	private void responseMatch(TextView answerTextView)
	{
		if (currentGoodAnswer == 0 && answerTextView == tvAnswer1)
		{
			answer(answerTextView, true);

			answer1Rect.setEmpty();
			resultat++;
			total++;
		}
		else if (currentGoodAnswer == 1 && answerTextView == tvAnswer2)
		{
			answer(answerTextView, true);

			answer2Rect.setEmpty();
			resultat++;
			total++;
		}
		else if (currentGoodAnswer == 2 && answerTextView == tvAnswer3)
		{
			answer(answerTextView, true);

			answer3Rect.setEmpty();
			resultat++;
			total++;
		}
		else if (currentGoodAnswer == 3 && answerTextView == tvAnswer4)
		{
			answer(answerTextView, true);

			answer4Rect.setEmpty();
			resultat++;
			total++;
		}
		else
		{
			answer(answerTextView, false);
			total++;
		}
		checkEndOfGame();
	}

	/**
	 * A wrong answer also vibrates for 500 ms, which uses the system vibrator service.
	 */
	private void colorIn(TextView answerTextView, boolean good)
	{
		if (good)
		{
			answerTextView.setBackgroundResource(R.color.search_theme_anti_age);
			answerTextView.setTextColor(Color.WHITE);
		}
		else
		{
			answerTextView.setBackgroundResource(R.color.game_red);
			answerTextView.setTextColor(Color.WHITE);

			Vibrator vbrt = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vbrt.vibrate(500);
		}
	}

	private void colorOut(TextView answerTextView)
	{
		answerTextView.setBackgroundResource(R.drawable.back);
		answerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
	}

	/**
	 * Copies the question text into the chosen label and colours it. The empty 500 ms animation on
	 * reponseLayout only acts as a timer. When it ends, a wrong label is reset and emptied, while
	 * a correct one stays filled and is disabled.
	 */
	private void answer(final TextView answerTextView, final boolean good)
	{
		answerTextView.setText(hydratationQues.getText());

		colorIn(answerTextView, good);

		Animation anim = new Animation()
		{

		};

		anim.setDuration(500);
		anim.setAnimationListener(new SimpleAnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation)
			{

				if (!good)
				{
					colorOut(answerTextView);
					answerTextView.setText("");
				}
				else
				{
					answerTextView.setEnabled(false);
				}
			}
		});

		reponseLayout.startAnimation(anim);
	}
}
