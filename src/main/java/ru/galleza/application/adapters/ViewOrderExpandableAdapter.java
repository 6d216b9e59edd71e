/*
 * Shows one order as an expandable list with four fixed groups, in this order: status, basket,
 * patient and office. Only the basket group has children, one per product. Group and child rows
 * both go through initViewHolder, which reuses a recycled view only when its tagged holder type
 * matches, and otherwise inflates the layout and tags it. Product prices are hidden when the
 * order's status string contains the draft status name, decided once in the constructor. The
 * currency name comes from the country in Settings. When the order carries no office name, the
 * office header looks the name up in the local database by office id.
 */
package ru.galleza.application.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.OrderItem;
import ru.galleza.application.model.OrderSectionType;
import ru.galleza.application.model.OrderStatus;
import ru.galleza.application.model.Product;
import ru.galleza.application.model.api.ProductReason;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.ViewHolder;

public class ViewOrderExpandableAdapter extends BaseExpandableListAdapter {

   /**
    * Joins two values with a single space, such as a price and the currency name, or a first and
    * last name.
    */
   public static final String    CONCAT_STRING_FORMAT = "%s %s";
   /**
    * Must match the number of entries getOrderSections adds, because getGroupCount returns this
    * constant directly.
    */
   private static final int      SECTIONS_COUNT = 4;
   /**
    * Holder type tags keep a recycled header view from being rebound as a product row, and the
    * reverse.
    */
   private static final int      ORDER_SECTION_HEADER_HOLDER = 0;
   private static final int      ORDER_SECTION_HOLDER = 1;
   private Context               context;
   private OrderItem             orderItem;
   private LayoutInflater        inflater;
   private String                currency;
   private Settings              settings;
   private boolean               showPrices;



   public ViewOrderExpandableAdapter (Context context, OrderItem orderItem){
      this.context = context;
      this.orderItem = orderItem;
      settings = new Settings(context);
      currency = settings.getCountryEnum().getCurrencyName();
      // Uses a substring check against the draft status name; a null status string leaves prices
      // shown.
      if(orderItem.getStatusOrderType() != null
            && orderItem.getStatusOrderType().contains(OrderStatus.DRAFT.getStatusName()))
         showPrices = false;
      else
         showPrices = true;
      inflater = LayoutInflater.from(context);
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
   }

   @Override
   public int getChildrenCount(int arg0) {
      int rowQuantity = 0;

      // Status has no rows, basket has one per product, and the patient and office sections fall
      // through to zero. A basket with a null or empty product list also gives zero.
      if (getOrderSections().get(arg0) == OrderSectionType.STATUS_SECTION) {
         rowQuantity = 0;
      }
      else if (getOrderSections().get(arg0) == OrderSectionType.BASKET_SECTION
            && orderItem.getProducts() != null && !orderItem.getProducts().isEmpty())
         {
            rowQuantity = orderItem.getProducts().size();
         }

      return rowQuantity;
   }

   @Override
   public long getGroupId(int groupPosition) {
      return groupPosition;
   }

   @Override
   public int getGroupCount() {
      return SECTIONS_COUNT;
   }

   @Override
   public Object getGroup(int groupPosition) {
      return getOrderSections().get(groupPosition);
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      // Ignores groupPosition and always indexes the product list, so it is only meaningful for
      // the basket group.
      return orderItem.getProducts().get(childPosition);
   }

   @Override
   public boolean hasStableIds() {

      return true;
   }

   @Override
   public View getGroupView(int groupPosition, boolean b, View currentView, ViewGroup parent) {

      // Header rows are inflated without a parent, so no layout params from the list are applied
      // to them.
      ViewHolderData viewHolderData = initViewHolder(currentView, ORDER_SECTION_HEADER_HOLDER, null, R.layout.order_list_header);
      currentView = viewHolderData.getCurrentView();
      ViewHolder holder = viewHolderData.getViewHolder();
      TextView titleText = (TextView) holder.getViewUsingId(R.id.header_title_text);
      TextView contentText = (TextView) holder.getViewUsingId(R.id.header_content_text);

      if (getOrderSections().get(groupPosition) == OrderSectionType.STATUS_SECTION) {
         titleText.setText(String.format("%s:",context.getResources().getString(R.string.status)));
         // A blank content is shown when no status type string is set; otherwise the text comes
         // from getOrderStatus.
         if(orderItem.getStatusOrderType() != null)
            contentText.setText(orderItem.getOrderStatus().getStatusNameValue());
         else
            contentText.setText("");
      } else if (getOrderSections().get(groupPosition) == OrderSectionType.BASKET_SECTION)
      {
         ((ExpandableListView) parent).expandGroup(groupPosition);
         if(orderItem.getProducts() != null)
         {
            // getQuantityString picks the plural form for the product count and also inserts that
            // count. The phrase is followed by the on_summ string, and the content shows the order
            // total and the currency.
            titleText.setText(String.format(CONCAT_STRING_FORMAT, context.getResources().getQuantityString(R.plurals.basket_items, orderItem.getProducts().size(), orderItem.getProducts().size()),
                  context.getResources().getString(R.string.on_summ)));
            contentText.setText(String.format(CONCAT_STRING_FORMAT, String.valueOf(orderItem.getPrice()), currency));
         }
         else
         {
            // With no product list, the zero plural form is shown and the sum is "0" followed by
            // the currency.
            titleText.setText(String.format(CONCAT_STRING_FORMAT, context.getResources().getQuantityString(R.plurals.basket_items, 0, 0),
                  context.getResources().getString(R.string.on_summ)));
            contentText.setText(String.format(CONCAT_STRING_FORMAT, "0", currency));
         }

      } else if(getOrderSections().get(groupPosition) == OrderSectionType.PATIENT_SECTION){
         titleText.setText(context.getResources().getString(R.string.create_order_user));
         if(orderItem.getShortContactInfo() != null)
            contentText.setText(String.format(CONCAT_STRING_FORMAT, orderItem.getShortContactInfo().getFirstName(), orderItem.getShortContactInfo().getLastName()));
         else
            contentText.setText("");
      } else if(getOrderSections().get(groupPosition) == OrderSectionType.OFFICE_SECTION){
         titleText.setText(context.getResources().getString(R.string.create_order_office));
         if(orderItem.getOfficeName() != null)
            contentText.setText(orderItem.getOfficeName());
         else {
            // This database lookup runs on every bind of the office header while the order has no
            // office name.
            String officeName = searchOfficeInDataBase();
            if(officeName == null)
               contentText.setText("");
            else
               contentText.setText(officeName);
         }
      }

      return currentView;
  }

   /**
    * Looks up the office by the order's office id and reads the "name" column of the first row.
    * Returns null when there is no cursor or no row, or when an SQLiteException is caught and
    * logged. The helper is closed in finally after every lookup.
    */
   private String searchOfficeInDataBase(){
      Cursor cursor = null;
      DatabaseHelper helper = DatabaseHelper.getInstance();
      String officeName = null;
      try {

         cursor = helper.getCursor(new Queries().getOfficeByGuid(orderItem.getOfficeId()));
         if(cursor != null) {
            if (cursor.moveToFirst()) {
               officeName = cursor.getString(cursor
                     .getColumnIndex("name"));
            }
            cursor.close();
         }
      }
      catch (SQLiteException e) {
         LogUtils.e("db_error", "db error " + e.getMessage());
      }
      finally {
         helper.close();
      }
      return officeName;
   }

   @Override
   public View getChildView(int groupPosition, final int childPosition,
                            boolean isLastChild, View currentView, ViewGroup parent) {

      // Child rows are inflated against the parent with attachToRoot false, so the list's layout
      // params apply without attaching the view twice.
      ViewHolderData viewHolderData = initViewHolder(currentView, ORDER_SECTION_HOLDER, parent, R.layout.order_list_content);
      currentView = viewHolderData.getCurrentView();
      ViewHolder holder = viewHolderData.getViewHolder();
      TextView itName = (TextView) holder.getViewUsingId(R.id.item_name_text);
      TextView itPrice = (TextView) holder.getViewUsingId(R.id.item_price_text);
      TextView itId = (TextView) holder.getViewUsingId(R.id.item_id_text);
      TextView itAdded = (TextView) holder.getViewUsingId(R.id.item_added_text);

      if(getOrderSections().get(groupPosition) == OrderSectionType.BASKET_SECTION) {
         // Only the last product gets the footer bottom padding; the others reset it to zero
         // because recycled views may still carry it.
         if(isLastChild)
            currentView.setPadding(0,0,0,(int) context.getResources()
                  .getDimension(R.dimen.footer_padding));
         else
            currentView.setPadding(0,0,0,0);

         Product product = orderItem.getProducts().get(childPosition);
         itName.setText(product.getProductName());

         // The reason label is shown only for products added for a reason other than user
         // selection; a null reason or USER_SELECTED hides it.
         if(product.getReason() != null && product.getReason() != ProductReason.USER_SELECTED) {
            itAdded.setVisibility(View.VISIBLE);
            itAdded.setText(product.getReason().getTitle());
         }
         else{
            itAdded.setVisibility(View.GONE);
         }

         // Hidden for draft orders, as decided by showPrices in the constructor.
         if(showPrices) {
            itPrice.setVisibility(View.VISIBLE);
            itPrice.setText(String.format(CONCAT_STRING_FORMAT, String.valueOf(product.getPrice()), currency));
         }
         else
            itPrice.setVisibility(View.GONE);

         itId.setText(product.getArticle());
      }

      return currentView;
   }

   private ViewHolderData initViewHolder(View currentView, int viewHolderType, ViewGroup parent, int layout){
      ViewHolderData holderData = new ViewHolderData();
      ViewHolder viewHolder;
      // Casts the tag without a check, so it assumes every recycled view was tagged by this
      // method. The holder is reused only on a type match; otherwise a fresh layout is inflated
      // and tagged.
      if(currentView != null && ((ViewHolder)currentView.getTag()).getViewHolderType() == viewHolderType){
         viewHolder = (ViewHolder) currentView.getTag();
         LogUtils.v("tag_info", "cached");
      }
      else {
         if(parent == null)
            currentView = inflater.inflate(layout, null);
         else
            currentView = inflater.inflate(layout, parent, false);

         LogUtils.v("tag_info", "inflated");
         viewHolder = new ViewHolder(currentView);
         viewHolder.setViewHolderType(viewHolderType);
         currentView.setTag(viewHolder);
      }

      holderData.setCurrentView(currentView);
      holderData.setViewHolder(viewHolder);

      return holderData;
   }

   /**
    * Builds a new list on each call, and the getters call it often. Positions 0 to 3 map to
    * status, basket, patient and office.
    */
   public List<OrderSectionType> getOrderSections(){
      List<OrderSectionType> list = new ArrayList<OrderSectionType>();
      list.add(OrderSectionType.STATUS_SECTION);
      list.add(OrderSectionType.BASKET_SECTION);
      list.add(OrderSectionType.PATIENT_SECTION);
      list.add(OrderSectionType.OFFICE_SECTION);

      return list;
   }

   /**
    * Lets initViewHolder return both the possibly new view and its holder in a single result.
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
}
