/*
 * Runs a drag-and-sort quiz: six product labels are laid out over the game area, and the player
 * drags each one onto a true button or a false button. onRetrieveBusinessObjects loads the product
 * names, the expected answers and the game id from DataManager, or onCreate restores them from the
 * saved Bundle. onFulfillDisplayObjects fills and places the labels. onTouch moves a label, and
 * when it is released over a button it passes the label to dismissProduct, updateScore and
 * checkEndOfGame. The score, products and responses arrays are parallel and are indexed by each
 * label's tag. Once enough labels have been scored, showResults stores a percentage and swaps the
 * game area for the result view.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.toast.CustomToast;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is its own OnTouchListener, so one listener serves all six labels and tells them apart
 * by the tag each label carries.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_brand_game_3)
public final class Brand3Fragment extends NuxeAcademyFragment implements View.OnTouchListener {

    /**
     * These are the Bundle keys under which onSaveInstanceState stores the three parallel arrays
     * and onCreate reads them back; the game id uses the literal key gameId.
     */
    private static final String KEY_GAME_PRODUCT = "product";

    private static final String KEY_GAME_RESPONSE = "response";

    private static final String KEY_GAME_SCORE = "score";

    /**
     * Fixes themeId at -1 and indexGame at 2, the arguments later passed to
     * DataManager.loadDataForGame. When a saved Bundle exists, the game id and arrays come back
     * from it, and alreadyInit is set so that onRetrieveBusinessObjects does not reload the game
     * and reset the score.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeId = -1;
        indexGame = 2;
        if (savedInstanceState != null) {
            alreadyInit = true;
            gameId = savedInstanceState.getInt("gameId");
            products = savedInstanceState.getStringArray(KEY_GAME_PRODUCT);
            responses = savedInstanceState.getBooleanArray(KEY_GAME_RESPONSE);
            score = savedInstanceState.getBooleanArray(KEY_GAME_SCORE);
        }
    }

    /**
     * Builds products and responses from the JSON arrays of the same names; a missing or
     * non-boolean response entry reads as false. score gets one slot per product, and each slot
     * stays false until that product is dropped correctly.
     */
    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        if (!alreadyInit) {
            JSONObject data = DataManager.getInstance().loadDataForGame(themeId, indexGame);
            gameId = data.optInt("id");
            if (data.has("products")) {
                JSONArray array = data.optJSONArray("products");
                products = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    products[i] = array.optString(i);
                }
            }
            if (data.has("responses")) {
                JSONArray array = data.optJSONArray("responses");
                responses = new boolean[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    responses[i] = array.optBoolean(i, false);
                }
            }
            score = new boolean[products.length];
        }
    }

    /**
     * Each label gets this fragment as its touch listener, its index as tag (the key into
     * products, responses and score) and products[i] as text, so products must hold at least six
     * names. bringToFront raises each label above the container's other children.
     */
    @Override
    public void onFulfillDisplayObjects() {
        TextView[] items = {item1, item2, item3, item4, item5, item6};
        for (int i = 0; i < items.length; i++) {
            TextView t = items[i];
            t.setOnTouchListener(this);
            t.setTag(i);
            t.setText(products[i]);
            t.bringToFront();
        }

        // Widths and heights are known only after layout, so positioning waits for the first
        // global layout pass and unregisters itself so that it runs once.
        gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                TextView[] items = {item1, item2, item3, item4, item5, item6};
                // Each point is scaled x by containerWidth / 1242 and y by availableHeight / 1158,
                // where availableHeight is the top of the layout holding imgTrue less the gapLarge
                // dimension.
                PointF[] coords = {new PointF(405, 190), new PointF(920, 390), new PointF(615, 530), new PointF(190, 660), new PointF(860, 815),
                        new PointF(280, 990)};
                for (int i = 0; i < items.length; i++) {
                    TextView t = items[i];
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) t.getLayoutParams();
                    float left = (coords[i].x * gameContainer.getWidth()) / 1242f;
                    float top = (coords[i].y * (((LinearLayout) imgTrue.getParent()).getTop() - getResources().getDimensionPixelSize(R.dimen.gapLarge)))
                            / 1158f;
                    // The margins put the label's centre on the scaled point: with a container 621
                    // px wide, x 405 gives left 202.5, so a label 100 px wide gets leftMargin
                    // (int)(202.5 - 50) = 152.
                    lp.leftMargin = (int) (left - t.getWidth() / 2.0f);
                    lp.topMargin = (int) (top - t.getHeight() / 2.0f);
                    t.setLayoutParams(lp);
                }
                // The labels pop in only after they sit at their final margins.
                showProducts();
            }
        });
    }

    /**
     * Writes the same keys that onCreate reads, so a recreated fragment resumes with the same
     * products, answers and scores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("gameId", gameId);
        savedInstanceState.putStringArray(KEY_GAME_PRODUCT, products);
        savedInstanceState.putBooleanArray(KEY_GAME_RESPONSE, responses);
        savedInstanceState.putBooleanArray(KEY_GAME_SCORE, score);
    }

    /**
     * Drags a label and classifies it on release. All four rectangles are in global screen
     * coordinates, so the label can be compared directly with both buttons and with its parent
     * container. Returning true consumes every event, which keeps MOVE and UP events coming to
     * this listener after DOWN.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int eventAction = event.getAction();
        Rect rectItem = new Rect();
        Rect rectTrue = new Rect();
        Rect rectFalse = new Rect();
        Rect rectContainer = new Rect();

        ((RelativeLayout)view.getParent()).getGlobalVisibleRect(rectContainer);
        view.getGlobalVisibleRect(rectItem);

        imgTrue.getGlobalVisibleRect(rectTrue);
        imgFalse.getGlobalVisibleRect(rectFalse);
        switch (eventAction) {
            // DOWN records the finger's offset inside the label and the label's current position,
            // which are the base for the MOVE deltas.
            case MotionEvent.ACTION_DOWN: {
                downPT.x = event.getX();
                downPT.y = event.getY();
                startPT = new PointF(view.getX(), view.getY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A drop counts as true when the label's bottom edge reaches the true button's top
                // and its left edge is not past that button's right. This test runs first, so a
                // label overlapping both zones counts as true. Releasing anywhere else leaves the
                // label where it is, and it can still be dragged.
                if (rectItem.bottom >= rectTrue.top && rectItem.left <= rectTrue.right) {
                    bounceOutButton(imgTrue);
                    dismissProduct(view);
                    updateScore(view, true);
                    checkEndOfGame();
                }
                else if (rectItem.bottom >= rectFalse.top && rectItem.right >= rectFalse.left) {
                    bounceOutButton(imgFalse);
                    dismissProduct(view);
                    updateScore(view, false);
                    checkEndOfGame();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The new position is the recorded position plus how far the finger has moved from
                // its down point within the label.
                PointF mv = new PointF(event.getX() - downPT.x, event.getY() - downPT.y);
                int newX = (int) (startPT.x + mv.x);
                int newY = (int) (startPT.y + mv.y);
                // Each axis moves only while the label is still inside the container on that side,
                // or when the motion points back inward. For example, a label whose right edge has
                // reached the container's right edge can still go left but not further right.
                if ((rectItem.left > rectContainer.left || mv.x > 0) && (rectItem.right < rectContainer.right || mv.x < 0)) {
                    view.setX(newX);
                }
                if ((rectItem.top > rectContainer.top || mv.y > 0) && (rectItem.bottom < rectContainer.bottom || mv.y < 0)) {
                    view.setY(newY);
                }
                // Hover feedback uses the same zone tests as the drop: the button under the label
                // takes its hover state and the other drops back; away from both buttons, both
                // drop back.
                if(rectItem.bottom >= rectTrue.top && rectItem.left <= rectTrue.right) {
                    bounceOutButton(imgFalse);
                    bounceInButton(imgTrue);
                }
                else if(rectItem.bottom >= rectFalse.top && rectItem.right >= rectFalse.left) {
                    bounceOutButton(imgTrue);
                    bounceInButton(imgFalse);
                }
                else {
                    bounceOutButton(imgTrue);
                    bounceOutButton(imgFalse);
                }
                // The base follows the label, so the next MOVE event adds its offset to the
                // position just set.
                startPT = new PointF(view.getX(), view.getY());
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View view) {
        // Binds the game area, the result views, the six labels and the two buttons by id from the
        // inflated layout.
        gameContainer = view.findViewById(R.id.g3GameContainer);
        resultContainer = view.findViewById(R.id.g3ResultContainer);
        resultTextview = view.findViewById(R.id.textViewResult);
        item1 = view.findViewById(R.id.g3Item1);
        item2 = view.findViewById(R.id.g3Item2);
        item3 = view.findViewById(R.id.g3Item3);
        item4 = view.findViewById(R.id.g3Item4);
        item5 = view.findViewById(R.id.g3Item5);
        item6 = view.findViewById(R.id.g3Item6);

        imgTrue = view.findViewById(R.id.g3true);
        imgFalse = view.findViewById(R.id.g3False);
    }

    /**
     * Update the score
     *
     * @param view
     *            the dragged product
     * @param value
     *            true if the product was dropped on the true button, false otherwise
     */
    private void updateScore(View view, boolean value) {
        // An invalid view, or a tag outside either array, is ignored and does not count as played.
        if (!Tools.isValidValue(view)) {
            return;
        }
        int pos = (int)view.getTag();
        if (pos < 0 || pos >= score.length || pos >= responses.length) {
            return;
        }
        // The answer is correct when the chosen button matches the expected answer; for example,
        // dropping on false a product whose response is false scores true. itemPlayed grows only
        // here, after the checks, so checkEndOfGame counts scored labels.
        score[pos] = value == responses[pos];
        itemPlayed++;
        if(score[pos]) {
            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
            View custom = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
            ((TextView)custom.findViewById(R.id.textView)).setText(getString(R.string.game_true));
            ((TextView)custom.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            custom.findViewById(R.id.customToastLayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
            new CustomToast.Builder(getContext()).setCustomView(custom).build().show();
        }
        else {
            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
            // mutate gives this drawable its own state, so the white tint does not carry over to
            // other uses of the same icon resource.
            icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);


            View custom = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
            ((TextView)custom.findViewById(R.id.textView)).setText(getString(R.string.game_false));
            ((TextView)custom.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            custom.findViewById(R.id.customToastLayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
            // A wrong answer also vibrates the device for 500 ms, right after the red toast.
            new CustomToast.Builder(getContext()).setCustomView(custom).build().show();
            ((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
    }


    /**
     * The selected flag records whether the button is in its hover state, so repeated MOVE events
     * start the hover animation only when the state changes from unselected to selected.
     */
    private void bounceInButton(final View targetView) {
        if(targetView.isSelected()) return;
        targetView.setSelected(true);

        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
        bounce.setDuration(250);
        bounce.cancel();
        targetView.clearAnimation();
        targetView.startAnimation(bounce);
    }

    /**
     * Mirrors bounceInButton: hover_back plays only when the button was selected, which is why
     * onTouch can call this on every MOVE.
     */
    private void bounceOutButton(final View targetView) {
        if(!targetView.isSelected()) return;
        targetView.setSelected(false);

        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
        bounce.setDuration(250);
        bounce.cancel();
        targetView.clearAnimation();
        targetView.startAnimation(bounce);
    }


    /**
     * Pop the products in, one after another
     */
    private void showProducts() {
        TextView[] items = {item1, item2, item3, item4, item5, item6};
        for (int i = 0; i < items.length; i++) {
            TextView t = items[i];
            Animation splashIn = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
            // The start offsets stagger the labels 100 ms apart from 500 ms on: the first starts
            // at 500 ms and the sixth at 1000 ms.
            splashIn.setStartOffset(500 + i * 100);
            splashIn.cancel();
            t.clearAnimation();
            t.startAnimation(splashIn);
        }
    }

    /**
     * Pop the product out and remove it from the container
     */
    private void dismissProduct(final View view) {
        // The listener is removed first so that the label cannot be dragged, dropped and scored
        // again while it animates out.
        view.setOnTouchListener(null);
        Animation splashOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
        splashOut.cancel();
        splashOut.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view leaves the container only when splash_out ends, so the whole animation
                // stays visible.
                gameContainer.removeView(view);
            }
        });
        view.clearAnimation();
        view.startAnimation(splashOut);
    }

    /**
     * Save the score and display the results
     */
    private void showResults() {
        // correctCount is a float, so the division below is not integer division: 4 correct out of
        // 6 gives 66.66..., which the cast truncates to 66.
        float correctCount = 0;
        for (int i = 0; i < score.length; i++) {
            if(score[i]) correctCount++;
        }
        int result = (int) (correctCount / score.length * 100);
        // The percentage is stored for this theme and game id before the result text shows the
        // same number.
        DataManager.getInstance().setScoreForGame(themeId, gameId, result, getPreferences());
        resultTextview.setText(getString(R.string.game_result, result));

        Animation outGame = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
        outGame.setStartOffset(500);
        outGame.cancel();
        gameContainer.clearAnimation();
        gameContainer.startAnimation(outGame);

        resultContainer.setVisibility(View.VISIBLE);
        Animation memoryResult = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
        memoryResult.setStartOffset(500);
        memoryResult.cancel();
        resultContainer.clearAnimation();
        resultContainer.startAnimation(memoryResult);
        // The next game opens only when showFinishedThemeAlert returns false.
        if(!DataManager.getInstance().showFinishedThemeAlert(themeId)){
            GamesFragment.nextGame();
        }
    }

    /**
     * Show the results once every product has been played
     */
    private void checkEndOfGame() {
        // The results show once the number of scored labels reaches the number of products.
        boolean done = itemPlayed >= products.length;
        if (!done) {
            return;
        }
        showResults();
    }

    private PointF downPT = new PointF(); // Record Touch Position When Pressed Down
    private PointF startPT = new PointF(); // Record Start Position of the dragged view

    /**
     * These parallel arrays are indexed by label tag: whether the player's drop matched, the shown
     * name, and the expected answer.
     */
    private boolean [] score;
    private String []products;
    private boolean []responses;
    private int gameId;
    /**
     * Counts scored drops; checkEndOfGame compares it with products.length.
     */
    private int itemPlayed = 0;

    /**
     * Set when state came from a Bundle, so that onRetrieveBusinessObjects keeps the restored
     * arrays.
     */
    private boolean alreadyInit = false;

    private ImageView imgTrue;
    private ImageView imgFalse;
    private TextView resultTextview;
    private RelativeLayout resultContainer;
    private RelativeLayout gameContainer;
    private TextView item1;
    private TextView item2;
    private TextView item3;
    private TextView item4;
    private TextView item5;
    private TextView item6;

    private int themeId;
    private int indexGame;
}
