/*
 * Builds a read-only list from the saved order history. Each HistoryItem becomes one row of its id
 * and date, shown in a plain ListView. An empty view is shown when there are no rows, and network
 * changes are ignored.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.model.OrderHistory;

/**
 * Lists the doctor requests sent from this device, newest first.
 */
public class OrderHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scr_requests_history_title);
        List<String> rows = new ArrayList<>();
        for (OrderHistory.HistoryItem item : OrderHistory.getHistory(this).getOrders()) {
            // Inserting at index 0 reverses the stored order, so the last item of getOrders()
            // comes first: items A, B, C give rows C, B, A. The date uses the device's short date
            // format.
            rows.add(0, getString(R.string.scr_requests_history_item, item.id,
                    DateFormat.getDateFormat(this).format(item.date)));
        }
        ListView list = (ListView) findViewById(R.id.requests_history_list);
        list.setEmptyView(findViewById(R.id.requests_history_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_order_history;
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
