/*
 * Reacts to connectivity-change broadcasts by asking Member for the current connection type and
 * showing a toast for mobile, Wi-Fi or no connection. Any other action or type is ignored.
 */
package com.cydefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.cydefen.ref.Member;
import com.cydefen.ref.NetworkConnectType;

/**
 * 네트워크 상태 브로드 캐스트 리시버
 */

public class NetworkStateReceiver extends BroadcastReceiver {
	private String action;
	private Member _member;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Requires the application context to be Member, otherwise the cast throws.
		_member = (Member)context.getApplicationContext();
		
		action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkConnectType networkConnectType = _member.getNetworkConnectType(context);
			if (networkConnectType == NetworkConnectType.MOBILE) {
				Toast.makeText(context, context.getResources().getString(R.string.network_connect_mobile), Toast.LENGTH_SHORT).show();
			} else if (networkConnectType == NetworkConnectType.WIFI) {
				Toast.makeText(context, context.getResources().getString(R.string.network_connect_wifi), Toast.LENGTH_SHORT).show();
			} else if (networkConnectType == NetworkConnectType.NONE) {
				Toast.makeText(context, context.getResources().getString(R.string.network_connect_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
