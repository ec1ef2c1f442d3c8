/*
 * Builds on the scrap list row: super.getView makes the shared row, then this adds per-content
 * extras. The delete tick stores its state in the Content's description. That way the choice
 * survives when the row is rebuilt, and code that collects ticked rows can read it back from the
 * contents.
 */
package com.cydefen.ref;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cydefen.R;

import java.util.ArrayList;

/**
 * Purchase rows: the scrap row plus a delete tick on normal (not copyright) rows. A ticked row's
 * description is "DELETE". Copyright rows show their expire text.
 */
public class PurchaseListAdapter extends ScrapListAdapter {

	public PurchaseListAdapter(Context context, int layout, ArrayList<Content> contents) {
		super(context, layout, contents);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final Content content = getContents().get(position);

		if (content.getFlagCopyright().equals("1")) {
			((TextView) v.findViewById(R.id.txtListOther2)).setText(content.getExpireHour());
		} else {
			CheckBox chkDelete = (CheckBox) v.findViewById(R.id.chkDelete);
			chkDelete.setVisibility(View.VISIBLE);
			// The state is restored before the listener is attached, so this setChecked does not
			// write the description back.
			chkDelete.setChecked(content.getDiscription().equals("DELETE"));
			chkDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unticking sets the description to "", which drops any text it held before.
					content.setDiscription(isChecked ? "DELETE" : "");
				}
			});
		}
		return v;
	}
}
