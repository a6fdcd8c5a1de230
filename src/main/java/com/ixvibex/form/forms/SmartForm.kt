/*
 * Shows a list of question forms one at a time inside a ConstraintLayout, lays each form's answers
 * out in a two-column grid, and collects the tapped answer for each form. setForms copies the
 * forms and shows the first one. Tapping an answer records it and fades the question and grid out.
 * The fade's end action then shows the next form or, once past the last one, hands the collected
 * answers to the listener. formIndex is shared by all these paths and sits one past the form on
 * screen, because populateAnswers increments it after building each form; goToPreviousForm steps
 * it back and drops the previous form's answer.
 */
package com.ixvibex.form.forms

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayout
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvibex.mynuxeacademy.R
import com.ixvibex.mynuxeacademy.bo.Forms
import com.ixvibex.mynuxeacademy.widgets.IndicatorWithBubble
import com.talvovel.droid4me.analytics.AnalyticsSender

class SmartForm : ConstraintLayout {

    /**
     * setForms appends to this list and never clears it, so each call adds its forms after any
     * already present.
     */
    private val formList = mutableListOf<Forms.Form>()
    /**
     * Holds the answer views populateAnswers builds for one form; it is cleared at the end of each
     * call.
     */
    private val answerViews = mutableListOf<View>()
    /**
     * Keyed by the index of the form the answer was tapped on. The value is that answer's value.
     */
    private val answers = hashMapOf<Int, String>()
    private var forms: Forms? = null
    /**
     * One past the index of the form on screen: 0 before setForms, 1 while the first form shows,
     * and formList.size once the last form has been built.
     */
    private var formIndex = 0
    /**
     * Set by inflateLayout; since the layout is inflated with attachToRoot true, the inflater
     * returns this view itself, so lookups on it search this layout.
     */
    private var questionView: View? = null
    private var listener: SmartFormListener? = null

    @SuppressLint("WrongViewCast")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    fun setForms(form: Forms) {
        this.forms = form

        forms?.let {
            for (form in it.forms) {
                formList.add(form)
            }
        }

        // formList[0] throws when Forms holds no forms; this call also moves formIndex from 0 to
        // 1.
        populateAnswers(formList[0])
        findViewById<IndicatorWithBubble>(R.id.indicator)
                .setInfo(
                        0,
                        1,
                        formList.size + 1,
                        "1/${formList.size}"
                )
        // Reaches a listener only if setSmartFormListener was called before setForms.
        listener?.onLoadingFinished()
    }

    fun setSmartFormListener(listener: SmartFormListener) {
        this.listener = listener
    }

    /**
     * Acts only while a form after the first is shown. Example: with form 2 on screen formIndex is
     * 3; it drops to 1, the answer stored under key 1 is removed, form 1 is rebuilt and formIndex
     * ends at 2.
     */
    fun goToPreviousForm() {
        if(formIndex > 1) {
            // populateAnswers increments formIndex again, so the net step back is one form
            formIndex -= 2
            answers.remove(formIndex)
            reloadForm(formIndex)
        }

    }

    fun getCurrentFormIndex(): Int {
        return formIndex
    }

    /**
     * Called from the fade end action with the current formIndex, which is the index of the next
     * form. An index equal to formList.size means every form has an answer, so the listener gets
     * the answers map itself and the indicator shows "n/n".
     */
    private fun displayForm(index: Int) {
        if(index < formList.size) {

            //Display question here
            questionView?.findViewById<TextView>(R.id.question)?.animate()?.alpha(1.0f)
            questionView?.findViewById<GridLayout>(R.id.answersContainer)?.animate()?.alpha(1.0f)?.start()

            // The grid is emptied first because populateAnswers only adds views to it.
            findViewById<ConstraintLayout>(R.id.container)
                    .findViewById<GridLayout>(R.id.answersContainer)
                    .removeAllViews()

            populateAnswers(formList[index])
            findViewById<IndicatorWithBubble>(R.id.indicator).setInfo(
                    index,
                    index + 1,
                    formList.size + 1,
                    "${index + 1}/${formList.size}"
            )

        } else {
            listener?.onFormFinished(answers)
            findViewById<IndicatorWithBubble>(R.id.indicator).setInfo(
                    index,
                    index + 1,
                    formList.size,
                    "${index}/${formList.size}"
            )
        }
    }

    /**
     * Does the same rebuild as the in-range branch of displayForm, without the alpha reset.
     */
    private fun reloadForm(index: Int) {
        findViewById<ConstraintLayout>(R.id.container)
                .findViewById<GridLayout>(R.id.answersContainer)
                .removeAllViews()

        populateAnswers(formList[index])
        findViewById<IndicatorWithBubble>(R.id.indicator).setInfo(
                index,
                index + 1,
                formList.size + 1,
                "${index + 1}/${formList.size}"
        )
    }

    /**
     * Inflates one view per answer, then advances formIndex and fills in the question text and the
     * answer grid. Color strings go through Color.parseColor, which throws on a value it cannot
     * parse; fonts and drawables are looked up by resource name.
     */
    private fun populateAnswers(form: Forms.Form) {

        form.answers.forEachIndexed { i, answer ->

            val item = LayoutInflater.from(context).inflate(R.layout.answer_iem, null)

            item.findViewById<TextView>(R.id.title).text = answer.text
            item.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(form.answers[i].color))
            item.findViewById<TextView>(R.id.title).typeface = ResourcesCompat.getFont(context, getFontId(answer.font))
            item.findViewById<TextView>(R.id.title).setTextSize(TypedValue.COMPLEX_UNIT_DIP, form.answers[i].textSize)
            item.findViewById<ImageView>(R.id.image).setImageDrawable(ContextCompat.getDrawable(context, getDrawableId(answer.image)))
            // Records the answer, then disables the grid and its answers so it takes no second
            // tap during the fade. The next form is shown only when the fade ends.
            item.findViewById<LinearLayout>(R.id.anwerContainer).setOnClickListener { _ ->
                recordAnswer(formIndex - 1, answer)
                questionView?.findViewById<TextView>(R.id.question)?.animate()?.alpha(0.0f)
                questionView?.findViewById<GridLayout>(R.id.answersContainer)?.isEnabled = false
                questionView?.findViewById<GridLayout>(R.id.answersContainer)?.isClickable = false
                questionView?.findViewById<GridLayout>(R.id.answersContainer)?.let { grid ->
                    for (child in 0 until grid.childCount) grid.getChildAt(child).isEnabled = false
                }
                questionView?.findViewById<GridLayout>(R.id.answersContainer)?.animate()?.alpha(0.0f)
                        ?.withEndAction { displayForm(formIndex) }?.start()
            }

            answerViews.add(item)
        }

        formIndex++


        questionView?.setBackgroundResource(getDrawableId(form.background))

        questionView?.let { questionView ->
            questionView.findViewById<TextView>(R.id.question).text = form.question
            questionView.findViewById<TextView>(R.id.question).setTextColor(Color.parseColor(form.color))
            questionView.findViewById<TextView>(R.id.question).setTextSize(TypedValue.COMPLEX_UNIT_DIP, form.textSize)
            questionView.findViewById<TextView>(R.id.question).typeface = ResourcesCompat.getFont(context, getFontId(form.font))


            // Rounds half the answer count up: 3 answers give 1.5 + 0.5 = 2 rows, 5 give 3, and 4
            // give 2.5 truncated to 2.
            val rows = ((answerViews.size / 2.0f) + 0.5).toInt()

            val grid = findViewById<GridLayout>(R.id.answersContainer)
            grid.rowCount = rows
            grid.columnCount = 2

            var index = 0
            answerViews.forEach {

                // Index 3 goes to row 1, column 1, so answers fill the grid left to right, two per
                // row.
                val rowTarget = if(index > 1) index / grid.columnCount else 0
                val columnTarget = index % 2
                if (AnalyticsSender.log.isDebugEnabled) {
                    AnalyticsSender.log.debug("in loop index : $index, rowtarget : $rowTarget, columnTarget : $columnTarget ")
                }
                it.layoutParams = GridLayout.LayoutParams(
                        GridLayout.spec(rowTarget, 1),
                        GridLayout.spec(columnTarget, 1)
                )
                grid.addView(it)
                index++
            }
        }

        // Clearing here keeps this form's answer views out of the next form's grid.
        answerViews.clear()
    }

    private fun inflateLayout() {
        questionView = LayoutInflater.from(context).inflate(R.layout.form_layout, this, true)
    }

    private fun recordAnswer(questionIndex: Int, answer: Forms.Answer) {
        answers.put(questionIndex, answer.value)
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    private fun getDrawableId(name: String): Int =
            context.resources.getIdentifier(name, "drawable", context.packageName)

    private fun getFontId(name: String): Int =
            context.resources.getIdentifier(name, "font", context.packageName)

    /**
     * onFormFinished receives the live answers map, keyed by form index, not a copy.
     */
    interface SmartFormListener {
        fun onFormFinished(answers: Map<Int, String>)
        fun onLoadingFinished()
    }
}
