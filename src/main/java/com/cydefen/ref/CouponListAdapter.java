package com.cydefen.ref;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydefen.R;

import java.util.ArrayList;

public class CouponListAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	int _layout = 0;

	private ArrayList<Content> _contents = null;

	/**
	 * The list is stored by reference rather than copied, so later changes to it are read by
	 * getCount and getView.
	 */
	public CouponListAdapter(Context context, int layout,
			ArrayList<Content> contents) {
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_contents = contents;
		_layout = layout;
	}

	public ArrayList<Content> getContents() {
		return _contents;
	}

	public int getCount() {
		return _contents.size();
	}

	public Object getItem(int position) {
		return _contents.get(position);
	}

	public long getItemId(int position) {
		// The row id is the item's own idx rather than its position, so ids follow items when the
		// list is reordered.
		return _contents.get(position).getIdx();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and every row is inflated anew, so no row carries icon visibility
		// or background from a previous position; the code below only needs to switch things on.
		View view = _inflater.inflate(_layout, parent, false);

		// alternate row background
		if ((position % 2) == 1) {
			view.setBackgroundResource(R.color.list_background2);
		}

		TextView txtTitle = (TextView) view.findViewById(R.id.txtListTitle);

		txtTitle.setText(_contents.get(position).getTitle());

		ImageView imgCopy = (ImageView) view.findViewById(R.id.imgListCopy);
		// Only the exact string "1" shows the icon ("01" or " 1" do not), and the flag must be
		// non-null because equals is called on it.
		if (_contents.get(position).getFlagCopyright().equals("1")) {
			imgCopy.setVisibility(View.VISIBLE);
		}

		ImageView imgAdult = (ImageView) view.findViewById(R.id.imgListAdult);
		if (_contents.get(position).getFlagAdult().equals("1")) {
			imgAdult.setVisibility(View.VISIBLE);
		}

		TextView txtIdx = (TextView) view.findViewById(R.id.txtListIdx);
		txtIdx.setText(Long.toString(_contents.get(position).getIdx()));

		TextView txtDesc = (TextView) view.findViewById(R.id.txtListOther2);
		txtDesc.setText(_contents.get(position).getDiscription());


		TextView txtSeperator = (TextView) view.findViewById(R.id.txtListSeperator);
		// The separator is hidden on every row.
		txtSeperator.setVisibility(View.GONE);
		
		return view;
	}

	/**
	 * Any text that cannot be parsed (including null) is logged and treated as 0. For example "3"
	 * gives popular_03, "abc" gives popular_00, and "7" or "-1" fall to the default popular_05.
	 */
	public int getContentScoreResource(String score) {
		int pop = 0;
		try {
			pop = Integer.parseInt(score);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (pop) {
		case 0:
			pop = R.drawable.popular_00;
			break;
		case 1:
			pop = R.drawable.popular_01;
			break;
		case 2:
			pop = R.drawable.popular_02;
			break;
		case 3:
			pop = R.drawable.popular_03;
			break;
		case 4:
			pop = R.drawable.popular_04;
			break;
		default:
			pop = R.drawable.popular_05;
			break;
		}

		return pop;
	}

	/**
	 * Grades 1 to 21 map to their own drawable; unparseable text becomes 0, which like any value
	 * above 21 or below 1 lands on level_22. For example "5" gives level_05 and "x" gives
	 * level_22.
	 */
	public int getSellerGradeResource(String grade) {
		int pop = 0;
		try {
			pop = Integer.parseInt(grade);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (pop) {
		case 1:
			pop = R.drawable.level_01;
			break;
		case 2:
			pop = R.drawable.level_02;
			break;
		case 3:
			pop = R.drawable.level_03;
			break;
		case 4:
			pop = R.drawable.level_04;
			break;
		case 5:
			pop = R.drawable.level_05;
			break;
		case 6:
			pop = R.drawable.level_06;
			break;
		case 7:
			pop = R.drawable.level_07;
			break;
		case 8:
			pop = R.drawable.level_08;
			break;
		case 9:
			pop = R.drawable.level_09;
			break;
		case 10:
			pop = R.drawable.level_10;
			break;
		case 11:
			pop = R.drawable.level_11;
			break;
		case 12:
			pop = R.drawable.level_12;
			break;
		case 13:
			pop = R.drawable.level_13;
			break;
		case 14:
			pop = R.drawable.level_14;
			break;
		case 15:
			pop = R.drawable.level_15;
			break;
		case 16:
			pop = R.drawable.level_16;
			break;
		case 17:
			pop = R.drawable.level_17;
			break;
		case 18:
			pop = R.drawable.level_18;
			break;
		case 19:
			pop = R.drawable.level_19;
			break;
		case 20:
			pop = R.drawable.level_20;
			break;
		case 21:
			pop = R.drawable.level_21;
			break;
		default:
			pop = R.drawable.level_22;
			break;
		}

		return pop;
	}

}
