/*
 * Builds a three-group expandable list for an order: the basket items, the choice of patient, and
 * the office. The constructor fixes the group order in basketSectionTypeList, and both header and
 * child rendering look up the section type by group position. The basket and patient groups each
 * get one extra trailing child that is drawn as a footer, and the office group has no children.
 * Rows are recycled through initViewHolder, which tags each inflated view with a holder type so
 * that a recycled view is reused only for the same kind of row. Row clicks change shared state
 * (the basket item list, selectedUserPosition), report to the OnBasketClicks listener and redraw
 * with notifyDataSetChanged.
 */
package ru.galleza.application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.BasketData;
import ru.galleza.application.model.BasketItem;
import ru.galleza.application.model.BasketSectionType;
import ru.galleza.application.model.api.ProductReason;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.ViewHolder;

/**
 * Кастомный адаптер для составления списка разделов для заказа.
 * <p/>
 * Имеет BASKET_SECTION, PATIENT_SECTION, OFFICE_SECTION разделы.
 *
 */
public class BasketExpandableListAdapter extends BaseExpandableListAdapter implements BasketDataInterface {

    /**
     * Must equal the number of entries the constructor adds to basketSectionTypeList, because
     * getGroupCount returns this constant while the other methods index into that list.
     */
    public static final int SECTIONS_COUNT = 3;
    /**
     * Holder type tags compared in initViewHolder. Each row layout has its own value, so a
     * recycled row is reused only for a layout of the same kind.
     */
    public static final int BASKET_SECTION_HEADER_HOLDER = 0;
    public static final int BASKET_SECTION_HOLDER = 1;
    public static final int BASKET_SECTION_FOOTER_HOLDER = 2;
    public static final int USER_SECTION_HOLDER = 3;
    public static final int USER_SECTION_FOOTER_HOLDER = 4;
    private Context context;
    private LayoutInflater inflater;
    private BasketData basketData;
    private List<OwnerData> ownerDatas;
    private final List<BasketSectionType> basketSectionTypeList;
    private ViewHolderData basketSectionHolderData;
    private ViewHolderData basketSectionHolderFooter;
    private ViewHolderData userSectionHolderData;
    private ViewHolderData userSectionHolderFooter;
    /**
     * Index into ownerDatas of the chosen patient. It starts at 0, which is the selected owner
     * when one is flagged, because fillOwnersInfo puts that owner first.
     */
    private int selectedUserPosition = 0;
    /**
     * Taken from the first basket item and applied to the header total. It stays empty when the
     * basket list is missing or empty.
     */
    private String currency = "";
    private final OnBasketClicks listener;

    /**
     * Интерфейс для обработки событий на элементах
     */
    public interface OnBasketClicks {
        public void onCreateNewContact();

        public void onSelectContact(OwnerData data);

        public void onRemoveTest(String guid);
    }

    /**
     * basketData must be non-null and have a non-null owner map, because fillOwnersInfo reads
     * getOwnerDataList() from it directly.
     */
    public BasketExpandableListAdapter(Context context, BasketData basketData, OnBasketClicks listener) {
        this.context = context;
        this.basketData = basketData;
        this.listener = listener;
        basketSectionTypeList = new ArrayList<BasketSectionType>();
        basketSectionTypeList.add(BasketSectionType.BASKET_SECTION);
        basketSectionTypeList.add(BasketSectionType.PATIENT_SECTION);
        basketSectionTypeList.add(BasketSectionType.OFFICE_SECTION);
        // Checks that the list exists and is not empty before get(0), so an empty basket leaves
        // currency as the empty string.
        if (basketData != null && basketData.getBasketItemList() != null && !basketData.getBasketItemList().isEmpty()) {
            currency = basketData.getBasketItemList().get(0).getCurrency();
        }
        fillOwnersInfo();

        selectedUserPosition = 0;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Заполняет список пользователей
     */
    private void fillOwnersInfo() {
        // Rebuilds the list from the owner map on each call. An owner flagged isSelectedOwner is
        // inserted at index 0, and the others keep map iteration order. For example, iteration
        // order A, B (selected), C gives B, A, C.
        ownerDatas = new ArrayList<OwnerData>();

        Iterator<Map.Entry<String, OwnerData>> iterator = basketData.getOwnerDataList().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, OwnerData> entry = iterator.next();
            OwnerData value = entry.getValue();
            if (value.isSelectedOwner()) {
                ownerDatas.add(0, value);
            } else {
                ownerDatas.add(value);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (getBasketSections().get(groupPosition) == BasketSectionType.BASKET_SECTION) {
            return getBasketItemList().get(childPosition);
        } else if (getBasketSections().get(groupPosition) == BasketSectionType.PATIENT_SECTION) {
            return getBasketItemList().get(childPosition);
        }

        return getBasketItemList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One extra child is counted for the footer. Three basket items give four children, and
        // getChildView draws the last one as the basket footer. An empty basket still has one
        // child, the footer, and a null list gives 0.
        if (getBasketSections().get(groupPosition) == BasketSectionType.BASKET_SECTION) {
            return getBasketItemList() != null ? getBasketItemList().size() + 1 : 0;
        } else if (getBasketSections().get(groupPosition) == BasketSectionType.PATIENT_SECTION) {
            return getOwnerDatas() != null ? getOwnerDatas().size() + 1 : 0;
        }

        // The office group never expands into children.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getBasketSections().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return SECTIONS_COUNT;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Headers share one holder type. No parent is passed, so initViewHolder inflates them
        // without a parent.
        ViewHolderData data = initViewHolder(convertView, BASKET_SECTION_HEADER_HOLDER, null, R.layout.basket_list_header);

        View currentView = data.getCurrentView();
        ViewHolder viewHolder = data.getViewHolder();
        // заполнение необходимых данных
        TextView titleText = (TextView) viewHolder.getViewUsingId(R.id.header_title_text);
        TextView contentText = (TextView) viewHolder.getViewUsingId(R.id.header_content_text);
        ImageView iconView = (ImageView) viewHolder.getViewUsingId(R.id.header_icon_view);

        // получение типо секции
        BasketSectionType basketSectionType = basketSectionTypeList.get(groupPosition);

        if (basketSectionType == BasketSectionType.BASKET_SECTION) {
            // The plural resource takes the item count as both the quantity and the format
            // argument. With 3 items, the form for 3 is chosen with "3" inserted, and the on_summ
            // string is appended.
            titleText.setText(String.format("%s %s", context.getResources().getQuantityString(R.plurals.basket_items,
                    getTotalBasketItemCount(), getTotalBasketItemCount()), context.getResources().getString(R.string.on_summ)));
            // An empty basket shows "0" with the currency instead of asking the preorder service
            // for a total.
            if (getBasketItemList().size() > 0) {
                contentText.setText(String.format("%s %s", getOrderTotalPrice(), currency));
            } else {
                contentText.setText(String.format("%s %s", "0", currency));
            }
        } else if (basketSectionType == BasketSectionType.PATIENT_SECTION) {
            initOwnersSection(titleText, contentText);
        } else {
            // отобажается адрес
            titleText.setText(context.getResources().getString(R.string.create_order_office));
            contentText.setText(getFavouriteOffice());
        }
        // Only the basket and patient groups have children, so only their arrow follows
        // isExpanded. The office header always shows a right arrow.
        if (basketSectionType == BasketSectionType.BASKET_SECTION || basketSectionType == BasketSectionType.PATIENT_SECTION) {
            if (isExpanded) {
                iconView.setImageResource(R.drawable.icon_arrow_up_new);
            } else {
                iconView.setImageResource(R.drawable.icon_arrow_down_new);
            }
        } else {
            iconView.setImageResource(R.drawable.icon_arrow_right_new);
        }
        return currentView;

    }

    /**
     * Заполняет данными секцию "прифиль пользователя"
     *
     * @param titleText   место, с описанием
     * @param contentText место, с выбранным пользователем
     */
    private void initOwnersSection(TextView titleText, TextView contentText) {
        titleText.setText(context.getResources().getString(R.string.create_order_user));
        // The name is set only when selectedUserPosition falls inside ownerDatas; otherwise the
        // content text is left as it was.
        if (ownerDatas.size() != 0 && ownerDatas.size() > selectedUserPosition) {
            contentText.setText(ownerDatas.get(selectedUserPosition).getDisplayName());
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        View currentView;
        final OwnerData data;
        // The owner is looked up by childPosition for every group and is null at the footer
        // position (childPosition equal to the list size). Only the patient branch uses it.
        if (childPosition < getOwnerDatas().size()) {
            data = getOwnerDatas().get(childPosition);
        } else {
            data = null;
        }
        if (getBasketSections().get(groupPosition) == BasketSectionType.BASKET_SECTION) {
            // isLastChild marks the extra footer row that getChildrenCount adds.
            if (!isLastChild) {
                basketSectionHolderData = initViewHolder(convertView, BASKET_SECTION_HOLDER, parent, R.layout.basket_list_content);

                currentView = basketSectionHolderData.getCurrentView();
                final RelativeLayout itemView = (RelativeLayout) basketSectionHolderData.getViewHolder().
                        getViewUsingId(R.id.basket_list_item_view);

                final TextView nameText = (TextView) basketSectionHolderData.getViewHolder().getViewUsingId(R.id.item_name_text);
                final TextView priceText = (TextView) basketSectionHolderData.getViewHolder().getViewUsingId(R.id.item_price_text);
                final TextView idText = (TextView) basketSectionHolderData.getViewHolder().getViewUsingId(R.id.item_id_text);
                final TextView addedText = (TextView) basketSectionHolderData.getViewHolder().getViewUsingId(R.id.item_added_text);

                final BasketItem basketItem = getBasketItemList().get(childPosition);

                // Items whose reason is set and is not USER_SELECTED show the reason title. Below,
                // their clickable item view is hidden, so only user-selected items get the remove
                // handler.
                if (basketItem.getReason() != null && !basketItem.getReason().equals(
                        ProductReason.USER_SELECTED)) {
                    addedText.setVisibility(View.VISIBLE);
                    addedText.setText(basketItem.getReason().getTitle());
                } else {
                    addedText.setVisibility(View.GONE);
                }

                nameText.setText(basketItem.getTitle());
                priceText.setText(String.format("%s %s", basketItem.getPrice(), basketItem.getCurrency()));
                idText.setText(basketItem.getPriceCode());
                if (basketItem.getReason() != null && !basketItem.getReason().equals(
                        ProductReason.USER_SELECTED)) {
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // childPosition is captured when the row is bound, so the bounds check
                            // guards against a list that has changed before the click. The removal
                            // acts on the same list that getBasketItemList returns, so counts and
                            // totals update after notifyDataSetChanged.
                            if (childPosition >= 0 && childPosition < basketData.getBasketItemList().size()) {
                                basketData.getBasketItemList().remove(childPosition);
                            }

                            listener.onRemoveTest(basketItem.getGuid());
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                basketSectionHolderFooter = initViewHolder(convertView, BASKET_SECTION_FOOTER_HOLDER, parent, R.layout.basket_list_footer);

                currentView = basketSectionHolderFooter.getCurrentView();
                ImageView dividerView = (ImageView) basketSectionHolderFooter.getViewHolder().getViewUsingId(R.id.footer_divider_view);

                // An empty basket drops the divider and top padding. Otherwise the footer_padding
                // dimension is applied as top padding.
                if (basketData.getBasketItemList().size() == 0) {
                    dividerView.setVisibility(View.GONE);
                    basketSectionHolderFooter.getCurrentView().setPadding(0, 0, 0, 0);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                    int padding = (int) GallezaApp.getContext().getResources().getDimension(R.dimen.footer_padding);
                    basketSectionHolderFooter.getCurrentView().setPadding(0, padding, 0, 0);
                }
                // A footer click pops the current fragment from the tab stack. context must be a
                // MainActivity, or the cast throws ClassCastException.
                basketSectionHolderFooter.getCurrentView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)context).getTabsStackManager().popFragmentFromTab();
                    }
                });
            }
        } else {
            // Every group other than the basket lands here, but only the patient group has
            // children to draw.
            if (!isLastChild) {
                userSectionHolderData = initViewHolder(convertView, USER_SECTION_HOLDER, parent, R.layout.user_list_content);

                currentView = userSectionHolderData.getCurrentView();
                TextView nameText = (TextView) userSectionHolderData.getViewHolder().getViewUsingId(R.id.item_name_text);
                TextView birthDateText = (TextView) userSectionHolderData.getViewHolder().getViewUsingId(R.id.item_birth_date_text);

                // The owner flagged as selected gets "(я)" appended to its display name.
                if (!data.isSelectedOwner()) {
                    nameText.setText(data.getDisplayName());
                } else {
                    nameText.setText(String.format("%s (я)", data.getDisplayName()));
                }
                // The birth date is built from milliseconds and joined with the gender display
                // name using ", ".
                birthDateText.setText(String.format("%s, %s",
                        DateUtils.formatBirthDate(new Date(data.getBirthDateInMillis())),
                        data.getGenderRepr().getDisplayName()));

                ImageView selectorView = (ImageView) userSectionHolderData.getViewHolder().getViewUsingId(R.id.selector_view);
                // The selector mark shows only on the row at selectedUserPosition. It is set on
                // every bind, so recycled rows do not keep a stale mark.
                if (selectedUserPosition == childPosition) {
                    selectorView.setVisibility(View.VISIBLE);
                } else {
                    selectorView.setVisibility(View.INVISIBLE);
                }

                // Choosing a row also changes the patient header text, because initOwnersSection
                // reads selectedUserPosition on the redraw that notifyDataSetChanged triggers.
                userSectionHolderData.getCurrentView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedUserPosition = childPosition;
                        listener.onSelectContact(data);
                        notifyDataSetChanged();
                    }
                });
            } else {
                userSectionHolderFooter = initViewHolder(convertView, USER_SECTION_FOOTER_HOLDER, parent, R.layout.user_list_footer);

                currentView = userSectionHolderFooter.getCurrentView();
                // The patient footer row asks the listener to open creation of a new contact.
                userSectionHolderFooter.getCurrentView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCreateNewContact();
                        }
                    }
                });
            }
        }

        return currentView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * holder для корректного и более простого отображения значений во view
     */
    private class ViewHolderData {
        private View currentView;
        private ViewHolder viewHolder;

        public ViewHolder getViewHolder() {
            return viewHolder;
        }

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public View getCurrentView() {
            return currentView;
        }

        public void setCurrentView(View currentView) {
            this.currentView = currentView;
        }
    }

    /**
     * Инициализация holder для view
     *
     * @param convertView рабочий view
     * @param holderType  тип холдера
     * @param parent      для получения контекста объекта если convertView == null
     * @param layoutId    id лэйаута, чтобы инфлейтить, если convertView == null
     * @return Возвращает актуальный view с холдером, а также сам холдер внутри объекта обертки
     */
    private ViewHolderData initViewHolder(final View convertView, final int holderType, final ViewGroup parent, final int layoutId) {
        ViewHolderData data = new ViewHolderData();

        View currentView;
        ViewHolder viewHolder;
        // The cast assumes every convertView reaching here was tagged by this method. A recycled
        // footer (type 2) offered for a basket item row (type 1) fails the type check, so a new
        // basket_list_content view is inflated.
        if (convertView != null && ((ViewHolder) convertView.getTag()).getViewHolderType() == holderType) {
            viewHolder = (ViewHolder) convertView.getTag();
            currentView = convertView;
        } else {
            // Group headers pass no parent and inflate without parent layout params. Child rows
            // use the parent for layout params without attaching to it.
            if (parent == null) {
                currentView = inflater.inflate(layoutId, null);
            } else {
                currentView = inflater.inflate(layoutId, parent, false);
            }
            viewHolder = new ViewHolder(currentView);
            viewHolder.setViewHolderType(holderType);
            currentView.setTag(viewHolder);
        }
        data.setCurrentView(currentView);
        data.setViewHolder(viewHolder);

        return data;
    }

    @Override
    public int getTotalBasketItemCount() {
        return basketData.getBasketItemList().size();
    }

    @Override
    public List<BasketItem> getBasketItemList() {
        return basketData.getBasketItemList();
    }

    @Override
    public List<OwnerData> getOwnerDatas() {
        return ownerDatas;
    }

    @Override
    public String getFavouriteOffice() {
        return basketData.getFavouriteOffice();
    }

    @Override
    public String getOrderTotalPrice() {
        // The total comes from the preorder service, not from summing the prices of the basket
        // items.
        return String.valueOf(GallezaApp.getPreorderServiceLocal().getPrice());
    }

    @Override
    public List<BasketSectionType> getBasketSections() {
        return basketSectionTypeList;
    }

    /**
     * Выбирает ранее сохраненного пользователя, которого выбирали
     *
     * @param ownerId id пользователя
     */
    public void setPatient(final String ownerId) {
        // Selects the first owner whose id matches and leaves the selection unchanged when none
        // does. It does not call notifyDataSetChanged, so the change shows on the next redraw.
        List<OwnerData> list = getOwnerDatas();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getOwnerId().equals(ownerId)) {
                selectedUserPosition = i;
                return;
            }
        }
    }
}
