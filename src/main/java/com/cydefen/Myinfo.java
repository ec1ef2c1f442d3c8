/*
 * Shows the member's info rows fetched from the server. onCreate registers a receiver that opens a
 * URL from CHARGE_URL_OPEN broadcasts, shows the loading dialog and starts a thread. After a
 * one-second pause the thread fetches the items in setMyinfo, which posts the list adapter, and
 * then posts removal of the dialog. Since both go through the same handler, the list is set before
 * the dialog disappears.
 */
package com.cydefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cydefen.ref.Member;
import com.cydefen.ref.MyinfoListAdapter;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 내정보 액티비티
 */

public class Myinfo extends Activity {
	private Member _member = null;		// 회원 정보
	/**
	 * Each entry is {element text, type attribute or ""}.
	 */
	private ArrayList<String[]> _items;
	private ListView _lvMember;
	private ImageButton _btnBack;
	private ProgressDialog _pDialog;

	private XmlURL _xmlURL;				// XML 요청클래스
	private BroadcastReceiver _receiver;// 브로드캐스팅
	
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private final int LOADING_PROGRESS_BAR = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myinfo);
		
		_member = (Member)getApplication();
	
		_btnBack = (ImageButton)findViewById(R.id.btnBack);
		_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 내정보 리스트뷰 세팅
		_lvMember = (ListView)findViewById(R.id.lstMyinfo);
		_lvMember.setDividerHeight(2);
		_lvMember.setItemsCanFocus(true);
	
		// Created once; setMyinfo clears its parameters before every request.
		_xmlURL = new XmlURL(this, XmlURLType.MYINFO);
		
		// 브로드캐스트 세팅
		_receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(_member.getApp() + "CHARGE_URL_OPEN")) {
					// No null check: a broadcast without "url" gives Uri.parse a null.
					Uri uri = Uri.parse(intent.getStringExtra("url"));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(_member.getApp() + "CHARGE_URL_OPEN");
		registerReceiver(_receiver, intentFilter);
		
		// 로딩바
		showDialog(LOADING_PROGRESS_BAR);
		
		// 내정보 뿌려주기 (서버 요청은 이 스레드에서, 화면 일은 handler로)
		new Thread(new Runnable(){
			public void run (){
				SystemClock.sleep(1000);
				setMyinfo(_member.get_userid());
				Log.i("userid : ", _member.get_userid());
				handler.post(new Runnable(){
					public void run(){	
						removeDialog(LOADING_PROGRESS_BAR);
					}
				});
			}
		}).start();
	}
	
	/**
	 * A field initializer, so it runs with the activity on the main thread even though the worker
	 * thread uses it.
	 */
	Handler handler = new Handler();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(_receiver);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch (id) {
	    // removeDialog discards the instance, so the next showDialog builds a new ProgressDialog
	    // here.
	    case LOADING_PROGRESS_BAR:
	    	_pDialog = new ProgressDialog(this);
			_pDialog.setMessage(getResources().getText(R.string.loding));
	        dialog = _pDialog;
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    return dialog;
	}
	
	/**
	 * 회원 정보 세팅
	 * @param userid 회원 id
	 */
	private void setMyinfo (String userid) {
		try {
			// The XmlURL is reused, so earlier parameters must go before new ones are added.
			_xmlURL.removeXmlURLParamAll();
	
			_xmlURL.addXmlURLParam(userid);
			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
			
			_items = new ArrayList<String[]>();
			List<Element> list = _xmlURL.getRootElementChildren("item");
			for (Element e : list) {
				String[] item = new String[2];
				
				item[0] = e.getText();
				// getAttributeValue is null for a missing attribute, so "" is stored instead:
				// <item type="x">A</item> gives {"A","x"}, <item>B</item> gives {"B",""}.
				item[1] = (e.getAttribute("type") == null) ? "" : e.getAttributeValue("type");
				_items.add(item);
			}
			
			handler.post(new Runnable(){
				public void run(){
					MyinfoListAdapter adapter = new MyinfoListAdapter(Myinfo.this, R.layout.myinfo_list, _items);
					_lvMember.setAdapter(adapter);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
