/*
 * Each constant's ordinal serves as one wrapper's distinct recycler view type.
 */
package com.ixvibex.mynuxeacademy.wrapper;

public enum WrapperType
{
	FaqDataWrapper, RankDataWrapper, StoreHeaderDataWrapper, StoreCategoryDataWrapper, StoreProductDataWrapper,

	ChallengeDataWrapper, PlayItemWrapper, NewsOfTheMomentWrapper
}
