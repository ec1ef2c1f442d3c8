/*
 * Feeds a list of Content records to an Android list view. getView inflates the constructor's
 * layout for each row and fills it from the record at that position, turning score and grade
 * strings into drawables through getContentScoreResource and getSellerGradeResource. The caller's
 * list is kept as is, so getCount, getItem and getItemId read it live.
 */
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

public class ScrapListAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	/**
	 * The list passed in, held by reference; positions in every ListView callback index straight
	 * into it.
	 */
	private ArrayList<Content> _contents = null;
	int _layout;
	
	public ScrapListAdapter(Context context, int layout, ArrayList<Content> contents) {
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_contents = contents;
		_layout = layout;
	}
	
	public ArrayList<Content> getContents(){
		return _contents;
	}
	
	//---------- ListView 컨트롤 ----------
	@Override
	public int getCount() {
		//---------- 해당 리스트의 갯수를 반환 ----------
		return _contents.size();
	}
	
	@Override
	public Object getItem(int position) {
		//---------- 해당 리스트의 아이템 반환 ----------
		return _contents.get(position);
	}
	
	/**
	 * The row id is the record's getIdx() value, not its position.
	 */
	@Override
	public long getItemId(int position) {
		//---------- 해당 리스트의 Id 반환 ----------
		return _contents.get(position).getIdx();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so no icon or
		// background from an earlier row can carry over.
		View v = null;
		
		//---------- 리스트의 각 위치에서 표시되어야 할 Layout 반환 ----------
		v = _inflater.inflate(_layout, parent, false);
		
		// Odd positions (1, 3, 5, ...) get the second background color; even rows keep the
		// layout's own, which needs no reset because every row is new.
		if(position % 2 == 1){
			v.setBackgroundResource(R.color.list_background2);				
		}
		
		//---------- 표시할 리소스 가져오기 ----------
		TextView txtTitle = (TextView)v.findViewById(R.id.txtListTitle);
		txtTitle.setText(_contents.get(position).getTitle());
		
		ImageView view = (ImageView)v.findViewById(R.id.imgListCopy);	
		if(_contents.get(position).getFlagCopyright().equals("1")){				
			view.setVisibility(View.VISIBLE);
		}		
		
		view = (ImageView)v.findViewById(R.id.imgListAdult);
		// Same rule for the adult icon: shown only when its flag equals "1".
		if(_contents.get(position).getFlagAdult().equals("1")){				
			view.setVisibility(View.VISIBLE);
		}
		
		TextView txtIdx = (TextView)v.findViewById(R.id.txtListIdx);	
		txtIdx.setText(Long.toString(_contents.get(position).getIdx()));
		
		TextView txtOther = (TextView)v.findViewById(R.id.txtListOther);	
		// The data size is shown with " | " appended, e.g. 120 displays as "120 | ".
		txtOther.setText(_contents.get(position).getDataSize() + " | ");
		
		ImageView imgListScore = (ImageView)v.findViewById(R.id.imgListScore);
		imgListScore.setImageResource(getContentScoreResource(_contents.get(position).getGrade()));
		
		ImageView imgSellerGrade = (ImageView)v.findViewById(R.id.imgListSellerGrade);
		imgSellerGrade.setImageResource(getSellerGradeResource(_contents.get(position).getUsergrade()));
		
		TextView txtSellerNick = (TextView)v.findViewById(R.id.txtListSellerNick);
		txtSellerNick.setText(_contents.get(position).getNickname());
		
		return v;
	}
	
	/**
	 * Any parse failure, including a null string, leaves 0 and so picks popular_00. Scores 0 to 4
	 * map to popular_00 to popular_04, and every other number, such as 7 or -1, to popular_05.
	 */
	public int getContentScoreResource(String score){
		int pop = 0;
		try{			
			pop = Integer.parseInt(score);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		switch(pop){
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
	 * Grades 1 to 21 map to level_01 to level_21; everything else goes to level_22, including
	 * negatives, 22 or more, and 0 from a null grade or one that won't parse, e.g. "abc".
	 */
	public int getSellerGradeResource(String grade){
		int pop = 0;
		try{			
			pop = Integer.parseInt(grade);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		switch(pop){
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
