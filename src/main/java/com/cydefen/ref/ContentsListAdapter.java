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

public class ContentsListAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private ArrayList<Content> _contents = null;
	int _layout;
	public ContentsListAdapter(Context context, int layout, ArrayList<Content> contents) {
		_inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The list is kept by reference, so its owner's additions appear once the ListView asks
		// for the count again.
		_contents = contents;
		this._layout = layout;
	}
	
	@Override
	public int getCount() {
		return _contents.size();
	}

	@Override
	public Object getItem(int position) {
		return _contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _contents.get(position).getIdx();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every icon starts with the layout's own visibility and
		// only flags equal to "1" change it.
		View v = _inflater.inflate(_layout, parent, false);
		if ( position%2 == 1 ) v.setBackgroundResource(R.color.list_background2);
		
		TextView txtTitle = (TextView) v.findViewById(R.id.txtListTitle);
		txtTitle.setText(_contents.get(position).getTitle());
		
		ImageView imgCopy = (ImageView) v.findViewById(R.id.imgListCopy);
		if ( _contents.get(position).getFlagCopyright().equals("1") ) imgCopy.setVisibility(View.VISIBLE);
		
		ImageView imgAdult = (ImageView) v.findViewById(R.id.imgListAdult);
		if ( _contents.get(position).getFlagAdult().equals("1") ) imgAdult.setVisibility(View.VISIBLE);

		TextView txtIdx = (TextView) v.findViewById(R.id.txtListIdx);
		txtIdx.setText(Long.toString(_contents.get(position).getIdx()));
		
		TextView txtOther = (TextView) v.findViewById(R.id.txtListOther);
		// The text is built as sub-category, size and a trailing separator; a size of exactly
		// "0MB" is replaced by the Korean in-progress label.
		txtOther.setText(_contents.get(position).getSubCategory() + " | " + (_contents.get(position).getDataSize().equals("0MB")?"업로드중":_contents.get(position).getDataSize()) + " | ");
		
		ImageView imgScore = (ImageView) v.findViewById(R.id.imgListScore);
		imgScore.setImageResource(getContentScoreResource(_contents.get(position).getGrade()));
		
		ImageView imgSellerGrade = (ImageView) v.findViewById(R.id.imgListSellerGrade);
		imgSellerGrade.setImageResource(getSellerGradeResource(_contents.get(position).getUsergrade()));
		
		TextView txtSellerNick = (TextView) v.findViewById(R.id.txtListSellerNick);
		txtSellerNick.setText(_contents.get(position).getNickname());
		return v;
	}
	
	private int getContentScoreResource(String score)
	{
		int pop = 0;
		try
		{
			pop = Integer.parseInt(score);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// A score that fails to parse leaves pop at 0 and gets popular_00; 1 to 4 map to their own
		// icons, and anything else, including negatives, gets popular_05.
		switch(pop)
		{
		case 0:
			pop =  R.drawable.popular_00;
			break;
		case 1:
			pop =  R.drawable.popular_01;
			break;
		case 2:
			pop = R.drawable.popular_02; 
			break;
		case 3:
			pop = R.drawable.popular_03; 
			break;
		case 4:
			pop =  R.drawable.popular_04;
			break;
		default:
			pop =  R.drawable.popular_05;
			break;
		}
		return  pop;
	}

	private int getSellerGradeResource(String grade)
	{
		int pop;
		try
		{
			pop = Integer.parseInt(grade);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			pop = 1;
		}
		// An unparsable grade falls back to 1 and so to level_01. Values 1 to 21 map one to one,
		// so "7" gives level_07, while 0, negatives and values above 21 get level_22.
		switch(pop)
		{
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
		return  pop;
	}
}
