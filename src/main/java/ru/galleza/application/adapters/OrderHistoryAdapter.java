/*
 * Lists past orders, showing each order's date, status name and price with a currency. The list
 * passed to the constructor is kept by reference, so later changes to it show after
 * notifyDataSetChanged. getView recycles rows through a tagged ViewHolder. It picks the currency
 * from the order's country code, with 0 when the code is missing, and hides the sum when the price
 * is zero.
 */
package ru.galleza.application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.model.OrderStatus;
import ru.galleza.application.utils.PricesUtil;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.ViewHolder;

/**
 * Адаптер для отображения истории заказов
 *
 */
public class OrderHistoryAdapter extends BaseAdapter {

    private List<OrderHistoryItem> orderHistoryItemList;
    private LayoutInflater inflater;
    private Context context;
    private Settings settings;

    /**
     * Конструктор адаптера
     *
     * @param context          - контекст.
     * @param orderHistoryList - список заказов.
     */
    public OrderHistoryAdapter(Context context, List<OrderHistoryItem> orderHistoryList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.orderHistoryItemList = orderHistoryList;
        // настройки
        settings = new Settings(context);
    }

    /**
     * Возвращает количесвто заказов
     */
    @Override
    public int getCount() {
        // The list given to the constructor must not be null, because size() is called on it here.
        return orderHistoryItemList.size();
    }

    /**
     * Возвращает OrderHistoryItem в позиции.
     */
    @Override
    public OrderHistoryItem getItem(int position) {
        if (orderHistoryItemList != null) {
            return orderHistoryItemList.get(position);
        } else {
            return null;
        }
    }

    /**
     * Возвращает ID элемента в позиции.
     * @param position - позиция.
     * @return позиция.
    * */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Возвращает представление элемента в позиции
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        ViewHolder viewHolder;
        if (convertView != null) {
            // Every view this adapter inflates is tagged with a ViewHolder below, so recycled
            // views always carry one.
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {

            view = inflater.inflate(R.layout.order_history_list_item, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        OrderHistoryItem orderHistoryItem = getItem(position);

        if (orderHistoryItem != null) {
            TextView orderDate = (TextView) viewHolder.getViewUsingId(R.id.order_date_text);
            TextView orderStatus = (TextView) viewHolder.getViewUsingId(R.id.order_status_text);
            TextView summ = (TextView) viewHolder.getViewUsingId(R.id.order_summ_text);

            orderDate.setText(orderHistoryItem.getOrderDate());

            OrderStatus orderStatusObj = orderHistoryItem.getStatusObj();
            // A missing status sets empty text, which clears any status left from a recycled row.
            if (orderStatusObj == null) {
                orderStatus.setText("");
            } else {
                orderStatus.setText(orderStatusObj.getStatusNameValue());
            }

            // The country string is parsed as an int, so "1" maps to Country.getCountry(1) and a
            // missing country uses code 0. A non-numeric string throws NumberFormatException.
            String currencyName = (orderHistoryItem.getCountry() != null?
                    Country.getCountry(Integer.parseInt(orderHistoryItem.getCountry())) :
                    Country.getCountry(0)).getCurrencyName();
            // Only an exact 0.0 price hides the sum. INVISIBLE keeps the row layout the same width
            // as rows that show a price.
            if (orderHistoryItem.getPrice() == 0.0) {
                summ.setVisibility(View.INVISIBLE);
            } else {
                summ.setVisibility(View.VISIBLE);

                summ.setText(String.format("%s %s", String.valueOf(
                                PricesUtil.convertPriceToString(orderHistoryItem.getPrice())),
                        currencyName));
            }
        }

        return view;
    }
}
