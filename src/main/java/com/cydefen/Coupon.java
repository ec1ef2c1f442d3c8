/*
 * Shows the member's coupon list. A ContentsListManager is built for the coupon list type, and its
 * contents list backs a CouponListAdapter; setListBind then loads the coupons on a worker thread
 * while a loading dialog shows, and refreshes the list on the main thread. Tapping a row opens the
 * Content activity for that item, unless the adult check blocks it; a long press shows the item's
 * title. A receiver listens for the app-prefixed COUPON_ACTIVITY_FINISH action and closes the
 * screen; it is registered in onCreate and unregistered in onDestroy.
 */
package com.cydefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cydefen.ref.ContentsListManager;
import com.cydefen.ref.CouponListAdapter;
import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURLType;

public class Coupon extends Activity {

	private ImageButton _btnBack;
	private ListView _lvContents;

	private CouponListAdapter _contentsListAdapter;
	private ContentsListManager _contentsListManager;

	private ProgressDialog _pDialog;
	/**
	 * Dialog id passed to showDialog and removeDialog, and matched in onCreateDialog.
	 */
	private final int LOADING_PROGRESS_BAR = 0;

	private Member _member;
	private BroadcastReceiver _receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon);

		// Casts the application object to Member, which supplies the user id, the adult flag and
		// the app prefix used in action names.
		_member = (Member) getApplication();

		_lvContents = (ListView) findViewById(R.id.lstContents);

		_lvContents.setDividerHeight(2);
		_lvContents.setItemsCanFocus(true);

		_contentsListManager = new ContentsListManager(this,
				XmlURLType.COUPON_LIST);

		_contentsListAdapter = new CouponListAdapter(this, R.layout.contents_list,
				_contentsListManager.getContents());

		_lvContents.setAdapter(_contentsListAdapter);

		registerForContextMenu(_lvContents);

		_btnBack = (ImageButton) findViewById(R.id.btnBack);
		_btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});

		_lvContents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The clicked row position indexes the manager's list, so that list
				// must stay in the adapter's row order.
				com.cydefen.ref.Content item = _contentsListManager
						.getContents().get(position);

				// Blocks the item only when the member's adult value is "0" and the item's flag is
				// "1"; every other pair of values opens the item.
				if (_member.get_adult().equals("0")
						&& item.getFlagAdult().equals("1")) {
					Toast.makeText(getApplicationContext(),
							getResources().getText(R.string.adult_fail),
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent i = new Intent(Coupon.this,
						com.cydefen.Content.class);
				// The item index is sent as a string extra named "idx".
				i.putExtra("idx", Long.toString(item.getIdx()));
				startActivity(i);
			}
		});

		_lvContents
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						com.cydefen.ref.Content item = _contentsListManager
								.getContents().get(position);
						Toast.makeText(getApplicationContext(),
								item.getTitle(), Toast.LENGTH_SHORT).show();
						// Returning true consumes the long press, so the row's click listener does
						// not also fire.
						return true;
					}
				});

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Compares the action with the same prefixed string given to the filter below.
				if (intent
						.getAction()
						.equals(_member.getApp() + "COUPON_ACTIVITY_FINISH"))
					finish();
			}
		};

		IntentFilter theFilter = new IntentFilter();

		theFilter.addAction(_member.getApp()
				+ "COUPON_ACTIVITY_FINISH");

		registerReceiver(_receiver, theFilter);

		setListBind();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_receiver);
	}

	/**
	 * Created while the activity object is built on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	final Handler handler = new Handler();

	private void setListBind() {

		// Shown before the worker thread starts; the runnable posted back removes it when loading
		// ends.
		showDialog(LOADING_PROGRESS_BAR);

		Runnable runnable = new Runnable() {
			public void run() {
				// The coupon load for the user id runs here, off the main thread.
				_contentsListManager.setCoupon(_member.get_userid());
				handler.post(new Runnable() {
					public void run() {
						_contentsListAdapter.notifyDataSetChanged();
						// removeDialog discards the dialog, so the next showDialog builds a fresh
						// one through onCreateDialog.
						removeDialog(LOADING_PROGRESS_BAR);
						// An empty list after loading shows a notice toast instead of rows.
						if (_contentsListAdapter.getCount() == 0)
							Toast.makeText(getApplicationContext(), "쿠폰 사용 내역이 없습니다.",
									Toast.LENGTH_SHORT).show();
					}
				});
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case LOADING_PROGRESS_BAR:
			_pDialog = new ProgressDialog(Coupon.this);
			_pDialog.setMessage(getResources().getText(R.string.loding));
			return _pDialog;
		}
		// Any id other than LOADING_PROGRESS_BAR falls through to the base implementation.
		return super.onCreateDialog(id);
	}
}
