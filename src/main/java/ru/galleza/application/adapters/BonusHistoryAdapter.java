/*
 * Lists bonus history rows, each with the charged and charged-off bonus amounts, a comment, and
 * the charge date as dd.MM.yyyy. setData replaces the contents through ArrayAdapter's clear and
 * addAll. getView hides the divider on the last row unless setShowLastDivider(true) was called.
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
import ru.galleza.application.model.api.loyalty.LoyaltyBonus;

/**
 * Адаптер для отображения истории бонусов.
 */
public class BonusHistoryAdapter extends ArrayAdapter<LoyaltyBonus> {
    private static final int layoutId = R.layout.bonus_history_item;
    /**
     * A single static formatter using the default locale, shared by every instance of this
     * adapter.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

    private final LayoutInflater inflater;
    /**
     * False by default, so the last row has no divider.
     */
    private boolean showLastDivider;

    /**
     * Конструктор
     *
     * @param context - контекст
     */
    public BonusHistoryAdapter(Context context) {
        super(context, layoutId, new ArrayList<LoyaltyBonus>());
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Устанавливает флаг, отображения разделительной линии после последнего пункта
     *
     * @param showLastDivider - флаг
     */
    public void setShowLastDivider(boolean showLastDivider) {
        this.showLastDivider = showLastDivider;
    }

    /**
     * Заполняет список данными
     *
     * @param data - данные
     */
    public void setData(List<LoyaltyBonus> data) {
        // While notifyOnChange is on (ArrayAdapter's default), clear and addAll each notify
        // observers, so no separate notify call is needed.
        clear();
        addAll(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }

        LoyaltyBonus item = getItem(position);

        TextView chargeTextView = (TextView) convertView.findViewById(R.id.bonus_charge);
        TextView chargeOffTextView = (TextView) convertView.findViewById(R.id.bonus_charge_off);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.bonus_value);
        TextView dateTextView = (TextView) convertView.findViewById(R.id.bonus_date);

        // Both bonus amounts are turned into text with String.valueOf before being shown.
        chargeTextView.setText(String.valueOf(item.getChargedBonuses()));
        chargeOffTextView.setText(String.valueOf(item.getChargedOffBonuses()));
        valueTextView.setText(item.getComment());
        dateTextView.setText(format.format(item.getChargeDate()));

        View divider = convertView.findViewById(R.id.divider);
        // With 3 items, only position 2 can lose its divider, and it keeps it when showLastDivider
        // is true.
        if (position == getCount() - 1 && !showLastDivider) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
