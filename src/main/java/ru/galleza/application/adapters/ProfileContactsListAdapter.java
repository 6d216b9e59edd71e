/*
 * Shows a list of contacts as name and value pairs. addItems stores the list reference, and
 * setData clears that same list and refills it from an owner's contacts before notifying. Because
 * getCount and setData use the list directly, addItems must be called first, with a mutable list.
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
import ru.galleza.application.model.api.profile.OwnerContact;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.model.api.profile.ProfileContact;

/**
 * Кастомный адаптер для отображения списка контактов.
 */
public class ProfileContactsListAdapter extends BaseAdapter {

    // список контактов
    private List<ProfileContact> contacts;
    // для кастомных view
    private LayoutInflater inflater;
    private Context context;

    /**
     * Конструктор адаптера
     *
     * @param context  - контекст.
     */
    public ProfileContactsListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Устанавливает в адаптер список контактов
     *
     * @param contacts - список контактов
     */
    public void addItems(List<ProfileContact> contacts){
        // Keeps the caller's list itself rather than a copy, so setData later clears and adds to
        // that caller's list. No notify happens here.
        this.contacts = contacts;
    }

    /**
     * Возвращает количесвто контактов
     */
    @Override
    public int getCount() {
        return contacts.size();
    }

    /**
     * Возвращает ProfileContact в позиции.
     */
    @Override
    public ProfileContact getItem(int position) {
        return contacts.get(position);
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
        // Rows are recycled by reusing convertView, and their text views are looked up again on
        // each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.profile_contacts_item, parent, false);
        }

        ProfileContact item = getItem(position);

        TextView nameView = (TextView) convertView.findViewById(R.id.contact_name);
        TextView dataView = (TextView) convertView.findViewById(R.id.contact_data);

        nameView.setText(item.getName());
        dataView.setText(item.getData());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return convertView;
    }

    /**
     * Заменяет список контактов телефонами и адресами почты пользователя
     * @param data - данные
     */
    public void setData(OwnerData data) {
        // Each contact adds up to two rows, the phone first and then the email. A contact with
        // both yields two rows, and a contact with neither yields none. A null contact list leaves
        // the adapter empty.
        contacts.clear();
        if (data.getContacts() != null) {
            for(OwnerContact contact : data.getContacts()) {
                if (contact.getPhone() != null) {
                    contacts.add(new ProfileContact(context.getString(R.string.mobile_phone), contact.getPhone()));
                }
                if (contact.getEmail() != null) {
                    contacts.add(new ProfileContact(context.getString(R.string.email_contact), contact.getEmail()));
                }
            }
        }
        notifyDataSetChanged();
    }
}
