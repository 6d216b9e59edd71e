/*
 * Shows each CountryCodeDialog.CountryCode as a row with a "+"-prefixed phone code next to the
 * country name.
 */
package ru.galleza.application.app.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.fragments.CountryCodeDialog;

public class CountryCodeAdapter extends ArrayAdapter<CountryCodeDialog.CountryCode>
{

    List<CountryCodeDialog.CountryCode> codes;
    Context context;

    public CountryCodeAdapter(Context context, int resource, List<CountryCodeDialog.CountryCode> codes) {
        super(context, resource, codes);
        this.codes = codes;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new country_code_row is inflated on every call, so no state
        // carries over from recycled rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.country_code_row, parent, false);
            TextView code = (TextView) view.findViewById(R.id.code);
            TextView country = (TextView) view.findViewById(R.id.country);
            // A phoneCode of 7 is shown as "+7".
            code.setText("+" + codes.get(position).phoneCode);
            country.setText(codes.get(position).country);
        return view;
    }
}
