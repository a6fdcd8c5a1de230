/*
 * Binds one ranking entry to a recycler row. The wrapper passes its view type, taken from the
 * WrapperType ordinal, and the row layout to the base class. extractNewViewAttributes then builds
 * a holder that looks up the four views once. The holder's onBusinessObjectUpdated fills them each
 * time an entry is bound, using the context inherited from its base class.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class RankWrappers
{
	public static final class RankDataWrapper
			extends SmartRecyclerViewWrapper<Rank.Data.Ranking>
	{

		public RankDataWrapper(Rank.Data.Ranking businessObject)
		{
			super(businessObject, WrapperType.RankDataWrapper.ordinal(), R.layout.rank_data_item);
		}

		@Override
		protected Object extractNewViewAttributes(Context context, View view, Rank.Data.Ranking businessObject)
		{
			return new RankDataAttributes(view);
		}

		private static final class RankDataAttributes
				extends SmartRecyclerAttributes<Rank.Data.Ranking>
		{

			public final ImageView rankIcon;

			public final TextView rankTitle;

			public final TextView rankUser;

			public final TextView rankOther;

			public RankDataAttributes(View view)
			{
				super(view);
				rankIcon = (ImageView) view.findViewById(R.id.rankIcon);
				rankTitle = (TextView) view.findViewById(R.id.rankTitle);
				rankUser = (TextView) view.findViewById(R.id.rankUser);
				rankOther = (TextView) view.findViewById(R.id.rankOther);
			}

			@Override
			public void onBusinessObjectUpdated(Rank.Data.Ranking businessObject, boolean businessObjectChanged)
			{
				super.onBusinessObjectUpdated(businessObject, businessObjectChanged);

                // Only image types 1, 2 and 3 set the icon; any other value leaves whatever image
                // the view already showed.
                if (businessObject.rankingImageType == 1) {
                    rankIcon.setImageResource(R.drawable.ic_ranking_1);
                } else if (businessObject.rankingImageType == 2) {
                    rankIcon.setImageResource(R.drawable.ic_ranking_2);
                } else if (businessObject.rankingImageType == 3) {
                    rankIcon.setImageResource(R.drawable.ic_ranking_3);
                }
                rankTitle.setText(businessObject.rankingTitle);

                // The user's line and the comparison line depend on the rank. For userRank 1 the
                // user reads "1" plus the first-place suffix, and the other line names rank 2 with
                // secondNbPoints. For userRank 4 the user reads "4" plus the other suffix, and the
                // other line names rank 1 with firstNbPoints. A rank of 0 or below gets no suffix,
                // an empty other title and 0 points.
                String userRankTitle = "" + businessObject.userRank;
                String otherRankTitle = "";
                int nbPoints = 0;
                if (businessObject.userRank == 1){
                    userRankTitle += context.getString(R.string.ranking_first_extension);
                    otherRankTitle = 2 + context.getString(R.string.ranking_other_extension);
                    nbPoints = businessObject.secondNbPoints;
                } else if (businessObject.userRank > 1){
                    userRankTitle += context.getString(R.string.ranking_other_extension);
                    otherRankTitle = 1 + context.getString(R.string.ranking_first_extension);
                    nbPoints = businessObject.firstNbPoints ;
                }

                rankUser.setText(Html.fromHtml("<b>" + userRankTitle + "</b> " + String.format(context.getString(R.string.ranking_user), businessObject.nbParticipants)) );
                rankOther.setText(String.format(context.getString(R.string.ranking_other), otherRankTitle, nbPoints));
			}

		}

	}
}
