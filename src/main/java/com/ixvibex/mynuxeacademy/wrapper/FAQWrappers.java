/*
 * Binds a Faq.Data to an expandable question-and-answer row. Question and answer are HTML rendered
 * as styled text. The second bind flag chooses the state: true shows the answer with a down arrow,
 * and false hides it with a right arrow.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Faq;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class FAQWrappers
{
  public final static class FAQDataWrapper
      extends SmartRecyclerViewWrapper<Faq.Data>
  {
    public FAQDataWrapper(Faq.Data businessObject)
    {
      super(businessObject, WrapperType.FaqDataWrapper.ordinal(), R.layout.faq_data_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Faq.Data businessObject)
    {
      return new FAQDataAttributes(view);
    }

    private final static class FAQDataAttributes
        extends SmartRecyclerAttributes<Faq.Data>
    {

      public final ImageView arrow;

      public final TextView question;

      public final TextView reponse;

      public FAQDataAttributes(View itemView)
      {
        super(itemView);
        this.arrow = (ImageView) itemView.findViewById(R.id.arrow);
        this.question = (TextView) itemView.findViewById(R.id.question);
        this.reponse = (TextView) itemView.findViewById(R.id.reponse);
      }

      @Override
      public void onBusinessObjectUpdated(Faq.Data businessObject, boolean isSelected)
      {
        super.onBusinessObjectUpdated(businessObject, isSelected);
        // Html.fromHtml turns markup such as bold tags into styled spans instead of showing the
        // raw tags.
        question.setText(Html.fromHtml(businessObject.question));
        reponse.setText(Html.fromHtml(businessObject.reponse));

        if (isSelected)
        {
          expand();
        }
        else
        {
          collapse();
        }
      }

      protected void expand()
      {
        arrow.setImageResource(R.drawable.ic_arrow_down);
        reponse.setVisibility(View.VISIBLE);
      }

      protected void collapse()
      {
        arrow.setImageResource(R.drawable.ic_arrow_right);
        // GONE rather than INVISIBLE, so a collapsed row gives up the answer's space.
        reponse.setVisibility(View.GONE);
      }
    }
  }
}
