/*
 * Shows a list of group names, one text row per string, in list order; the position of each item
 * serves as its id.
 */
package ru.galleza.application.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;

public class GroupDataAdapter extends BaseAdapter {

	private Context context; 	
	private LayoutInflater layoutInflater;
	private List<String> groupDataNames;
	
	public GroupDataAdapter(Context context, List<String> groupDataNames) {
		super();
	
		this.context = context;
		this.groupDataNames = groupDataNames;
		
		// Without a context no inflater is created, so rows can then come only from recycled
		// views.
		if (context != null)
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public int getCount() {
		return this.groupDataNames.size();
	}

	@Override
	public Object getItem(int position) {

		return this.groupDataNames.get(position);	
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
	
		// A recycled row is reused as it is; a new row is inflated only when none is passed in.
		if (view == null && layoutInflater != null) {
			view = layoutInflater.inflate(R.layout.group_list_item, parent, false);	
		}
			
		String value = getGroupItemName(position);
		TextView groupDataName = (TextView) view.findViewById(R.id.tvDescr);
		groupDataName.setText(value);				
		return view;		
	}

	/**
	 * Reads the name through getItem and casts it back to String, which matches the List<String>
	 * held by the adapter.
	 */
	public String getGroupItemName(int position) {
		return (String) getItem(position);
	}
}
