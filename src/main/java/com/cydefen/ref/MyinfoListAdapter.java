/*
 * Shows member info rows from a list of two-string arrays and inflates a fresh row for every
 * position. A row with an empty link hides its button. The other rows send a broadcast named from
 * Member.getApp(), with the link as the "url" extra. The application object behind the adapter's
 * context must therefore be a Member.
 */
package com.cydefen.ref;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cydefen.R;

import java.util.ArrayList;

/**
 * One row per member info line: item[0] is the text, item[1] an action link ("" for none). The
 * action button broadcasts CHARGE_URL_OPEN with the link, and Myinfo opens it.
 */
public class MyinfoListAdapter extends BaseAdapter {
	private Context _context;
	private LayoutInflater _inflater;
	private ArrayList<String[]> _items;
	int _layout;

	public MyinfoListAdapter(Context context, int layout, ArrayList<String[]> items) {
		_context = context;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = items;
		_layout = layout;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates anew, and a button hidden in one row can
		// never carry over to another.
		View v = _inflater.inflate(_layout, parent, false);
		// Declared final so that the click listener below can capture this row's link.
		final String[] item = _items.get(position);

		TextView txtItem = (TextView) v.findViewById(R.id.txtItem);
		txtItem.setText(item[0]);

		Button btnAction = (Button) v.findViewById(R.id.btnAction);
		// Each item needs at least two entries and a non-null link.
		if (item[1].equals("")) {
			btnAction.setVisibility(View.GONE);
		} else {
			btnAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// getApplicationContext is cast to Member, so the app must declare Member as
					// its application class.
					Intent intent = new Intent(((Member) _context.getApplicationContext()).getApp() + "CHARGE_URL_OPEN");
					intent.putExtra("url", item[1]);
					_context.sendBroadcast(intent);
				}
			});
		}
		return v;
	}
}
