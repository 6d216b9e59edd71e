/*
 * Shows bonus expirations as rows of a dd.MM.yyyy date and a remaining amount. setData replaces
 * the contents through ArrayAdapter's clear and addAll. getView binds each row and hides the
 * divider on the last row unless setShowLastDivider(true) was called.
 */
package ru.galleza.application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.model.api.loyalty.LoyaltyBonusExpiration;

public class BonusExpirationsAdapter extends ArrayAdapter<LoyaltyBonusExpiration> {
    private static final int layoutId = R.layout.bonus_expiration_item;
    /**
     * A single static formatter using the default locale, shared by all instances and used when
     * binding rows.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

    private final LayoutInflater inflater;

    /**
     * False by default, so the last row is drawn without a divider.
     */
    private boolean showLastDivider;

    /**
     * Конструктор
     *
     * @param context - контекст
     */
    public BonusExpirationsAdapter(Context context) {
        super(context, layoutId, new ArrayList<LoyaltyBonusExpiration>());
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Заполняет список данными
     *
     * @param data - данные
     */
    public void setData(List<LoyaltyBonusExpiration> data) {
        // While notifyOnChange is on (ArrayAdapter's default), clear and addAll each notify
        // observers.
        clear();
        addAll(data);
    }

    /**
     * Устанавливает флаг, отображения разделительной линии после последнего пункта
     *
     * @param showLastDivider - флаг
     */
    public void setShowLastDivider(boolean showLastDivider) {
        this.showLastDivider = showLastDivider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled by reusing convertView, and their children are looked up again with
        // findViewById on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        LoyaltyBonusExpiration item = getItem(position);
        TextView dateTextView = (TextView) convertView.findViewById(R.id.bonus_expiration_date);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.bonus_expiration_value);

        dateTextView.setText(format.format(item.getDecrementDate()));
        valueTextView.setText(format(item.getRemainder()));
        View divider = convertView.findViewById(R.id.divider);
        // With 4 items, position 3 hides its divider unless showLastDivider is set. Every other
        // position always shows it.
        if (position == getCount() - 1 && !showLastDivider) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Whole values print without a fraction: 5.0 gives "5" and 5.25 gives "5.25". NaN, and values
     * beyond long range, fail the equality check and use the %s form, for example "1.0E20".
     */
    public static String format(double value) {
        long longValue = (long) value;

        return value == longValue ? String.format("%d", longValue) : String.format("%s", value);
    }
}
