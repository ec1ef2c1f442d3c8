/*
 * Member menu screen. A user who is not logged in is sent to Login with type "mypage" and this
 * screen finishes before any setup. Otherwise it wires the tab bar and the five groups to their
 * activities and registers a receiver that finishes this screen when the app-prefixed
 * MYPAGE_ACTIVITY_FINISH action is broadcast. onDestroy unregisters that receiver only if it was
 * created.
 */
package com.cydefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydefen.ref.BaseActivity;
import com.cydefen.ref.Member;

/**
 * 마이페이지 액티비티
 */

public class MyPage extends BaseActivity {
	private Member _member = null;		// 회원 정보
	private LinearLayout _btnTab01;
	private LinearLayout _btnTab02;
	private LinearLayout _btnTab04;
	private LinearLayout _btnTab05;
	private RelativeLayout _myinfoGroup;
	private RelativeLayout _purchaseGroup;
	private RelativeLayout _purchaseGroup2;
	private RelativeLayout _couponGroup;
	private RelativeLayout _scrapGroup;

	/**
	 * Created only on the logged-in branch; stays null after a redirect.
	 */
	private BroadcastReceiver _receiver;	// 브로드 캐스팅
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mypage);
		
		_member = (Member)getApplication();
		
		// 회원 여부에 따라 로그인 화면 출력
		if (!_member.IsLogin()) {
			Intent intent = new Intent(MyPage.this, Login.class);
			intent.putExtra("type", "mypage");
			startActivity(intent);
			finish();
		} else {
			// 탭 버튼 세팅
			setTabButton();
			
			
			// 내정보
			_myinfoGroup = (RelativeLayout)findViewById(R.id.MyinfoGroup);
			_myinfoGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyPage.this, Myinfo.class);
					startActivity(intent);
				}
			});
			
			// 구매정보
			_purchaseGroup = (RelativeLayout)findViewById(R.id.PurchaseGroup);
			_purchaseGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyPage.this, Purchase.class);
					intent.putExtra("copyright", false);
					startActivity(intent);
				}
			});
			
			// 구매정보(저작권)
			_purchaseGroup2 = (RelativeLayout)findViewById(R.id.PurchaseGroup2);
			_purchaseGroup2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyPage.this, Purchase.class);
					intent.putExtra("copyright", true);
					startActivity(intent);
				}
			});
			
			// 스크랩
			_scrapGroup = (RelativeLayout)findViewById(R.id.ScrapGroup);
			_scrapGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyPage.this, Scrap.class);
					startActivity(intent);
				}
			});
			
			// 쿠폰정보
			_couponGroup = (RelativeLayout)findViewById(R.id.CouponGroup);
			_couponGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyPage.this, Coupon.class);
					startActivity(intent);
				}
			});
			
			// 브로드캐스트 세팅
			_receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(_member.getApp() + "MYPAGE_ACTIVITY_FINISH")) {
						finish();
					}
		        }
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(_member.getApp() + "MYPAGE_ACTIVITY_FINISH");
			registerReceiver(_receiver, intentFilter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Needed because the redirect branch never registers the receiver.
		if (_receiver != null) {
			unregisterReceiver(_receiver);
		}
	}

	/**
	 * 탭 버튼 셋팅
	 */
	private void setTabButton() {
		_btnTab01 = (LinearLayout)findViewById(R.id.Tab01);
		_btnTab02 = (LinearLayout)findViewById(R.id.Tab02);
		_btnTab04 = (LinearLayout)findViewById(R.id.Tab04);
		_btnTab05 = (LinearLayout)findViewById(R.id.Tab05);
		
		// 보관함
		_btnTab01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyPage.this, Storage.class);
				// Tab screens are reused when on top, and this one finishes, so switching tabs
				// does not stack screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		
		// 다운로드함
		_btnTab02.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyPage.this, Download.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		
		// 홈페이지 열기
		_btnTab04.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the browser without finishing, so Back returns here.
				Uri uri = Uri.parse(getResources().getText(R.string.url_homepage).toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		// 설정
		_btnTab05.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyPage.this, Setting.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
