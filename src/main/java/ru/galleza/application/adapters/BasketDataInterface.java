/*
 * Contract through which an adapter reads what a basket view shows: item, section and owner lists,
 * plus summary values such as the total price and the item count.
 */
package ru.galleza.application.adapters;

import java.util.List;

import ru.galleza.application.model.BasketItem;
import ru.galleza.application.model.BasketSectionType;
import ru.galleza.application.model.api.profile.OwnerData;

public interface BasketDataInterface
{
	List<BasketItem> getBasketItemList();

	List<BasketSectionType> getBasketSections();

	List<OwnerData> getOwnerDatas();

	String getOrderTotalPrice();

	String getFavouriteOffice();

	int getTotalBasketItemCount();
}
