/*
 * Application object that holds state shared by all screens. On creation it opens the "member"
 * preferences, makes the download database adapter, binds to DownloadService and listens for the
 * DOWNLOAD_STOP broadcast. Login state (_userid, _adult) and the download flags live only in
 * memory and start empty on each process start. Login details and settings go through
 * getPref/setPref into SharedPreferences. The service binder arrives later through _connection, so
 * get_binder returns null until onServiceConnected has run. finishApplication stops any download,
 * unbinds and stops the service.
 */
package com.cydefen.ref;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.cydefen.DownloadService;
import com.cydefen.IDownloadService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

import org.jdom.Element;

/**
 * 애플리케이션(회원 정보, 설정, 다운로드 목록, 다운로드 서비스 바인더)
 * 설정은 SharedPreferences에 보관되어 다음 실행에도 유지된다.
 */
public class Member extends Application {
	private static final String PREFS = "member";
	/**
	 * Handed out by getCrypKey. Its UTF-8 bytes become the AES key in Cryp, so its length must
	 * stay a valid AES key size.
	 */
	private static final String CRYP_KEY = "cydefen.stor.key";

	private SharedPreferences _prefs;

	// 메모리에만 있는 회원 상태 ("" = 로그아웃)
	private String _userid = "";
	private String _adult = "0";
	/**
	 * Set by the download code. stopDownload reads it so that a stop is only sent while a download
	 * is running.
	 */
	private boolean _isDownloading = false;
	private boolean _isDownloadProgressRunning = false;
	private boolean _isFailDownload = false;
	/**
	 * The list of files the download screens and the service work on. set_files replaces the
	 * reference; it does not copy the list.
	 */
	private ArrayList<File> _files = new ArrayList<File>();
	private DownloadDBAdapter _dbAdapter;

	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	private IDownloadService _binder;
	/**
	 * Records whether bindService succeeded, so finishApplication only unbinds a binding that
	 * exists.
	 */
	private boolean _isBound = false;

	private ServiceConnection _connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			_binder = IDownloadService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			_binder = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		_dbAdapter = new DownloadDBAdapter(this);

		// BIND_AUTO_CREATE creates the service if needed. The binder itself is delivered later to
		// _connection, not by this call.
		_isBound = bindService(new Intent(this, DownloadService.class), _connection, BIND_AUTO_CREATE);

		// 로그아웃(Setting) 시 진행중인 다운로드 중지
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver stays registered for the application's lifetime and runs on the
				// main thread. It does nothing when no download is running or when the binder has
				// not yet connected.
				stopDownload();
			}
		}, new IntentFilter(getApp() + "DOWNLOAD_STOP"));
	}

	private void stopDownload() {
		try {
			// Both checks are needed: the flag skips a stop that has nothing to stop, and the
			// binder is null before the connection is made.
			if (_isDownloading && _binder != null)
				_binder.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 애플리케이션 종료: 다운로드를 멈추고 서비스를 놓아준다.
	 */
	public void finishApplication() {
		stopDownload();
		// The guard keeps the connection from being unbound twice, which makes unbindService throw
		// IllegalArgumentException.
		if (_isBound) {
			unbindService(_connection);
			_isBound = false;
		}
		// stopService ends the service even if it was also started, not only bound.
		stopService(new Intent(this, DownloadService.class));
	}

	/**
	 * 브로드캐스트 액션의 접두사
	 */
	public String getApp() {
		// For a package name p, actions take the form p.DOWNLOAD_STOP or p.CHARGE_URL_OPEN.
		return getPackageName() + ".";
	}

	/**
	 * 로그인 응답(userid, adult)으로 회원 상태를 세팅
	 */
	public void setMember(Element root) {
		// Only the in-memory state changes; nothing here is written to preferences, so the values
		// are gone on the next process start.
		_userid = root.getChildText("userid");
		_adult = root.getChildText("adult");
	}

	public void setLoginInfo(String autoLogin, String idSave, String id, String domain, String pwd) {
		// One editor and one commit write all five keys together, and the commit is synchronous.
		_prefs.edit().putString("auto_login", autoLogin).putString("id_save", idSave).putString("id", id)
				.putString("domain", domain).putString("pwd", pwd).commit();
	}

	public boolean IsLogin() {
		// The empty string marks a logged-out member.
		return !_userid.equals("");
	}

	/**
	 * 다운로드 경로: 외부 저장소 루트, 폴더가 비어 있지 않으면 "/" + 폴더
	 */
	public String SD_DOWNLOAD() {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// With the default folder "cydefen" and root /sdcard this gives /sdcard/cydefen. An empty
		// folder setting gives the root itself.
		return getDownloadFolder().equals("") ? root : root.concat("/").concat(getDownloadFolder());
	}

	public NetworkConnectType getNetworkConnectType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as NONE.
		if (info == null || !info.isConnected())
			return NetworkConnectType.NONE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkConnectType.WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return NetworkConnectType.MOBILE;
		// Any other network type, such as Ethernet, also reports NONE.
		return NetworkConnectType.NONE;
	}

	/**
	 * 루프백이 아닌 첫 IPv4 주소, 없으면 ""
	 */
	public String getLocalIpAddress() {
		try {
			// Interfaces and addresses are walked in the order the platform lists them, and the
			// first match wins.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			// Any failure, including a null enumeration passed to Collections.list, falls through
			// to the empty result.
			e.printStackTrace();
		}
		return "";
	}

	public String getCrypKey() {
		return CRYP_KEY;
	}

	private String getPref(String name, String defaultValue) {
		// Every setting is stored as a string; the defaults below show "0" and "1" used as flags.
		return _prefs.getString(name, defaultValue);
	}

	private void setPref(String name, String value) {
		// commit writes synchronously on the calling thread.
		_prefs.edit().putString(name, value).commit();
	}

	/**
	 * Defaults apply until a value is first written. Flags default to "0", except not_rewrite,
	 * which defaults to "1".
	 */
	public String getAutoLogin() { return getPref("auto_login", "0"); }
	public void setAutoLogin(String value) { setPref("auto_login", value); }
	public String get_id_save() { return getPref("id_save", "0"); }
	public String get_id() { return getPref("id", ""); }
	public String get_domain() { return getPref("domain", ""); }
	public String get_pwd() { return getPref("pwd", ""); }
	public String getBackDownloading() { return getPref("back_downloading", "0"); }
	public void setBackDownloading(String value) { setPref("back_downloading", value); }
	public String getUser3G() { return getPref("use_3g", "0"); }
	public void setUser3G(String value) { setPref("use_3g", value); }
	public String getNotReWrite() { return getPref("not_rewrite", "1"); }
	public void setNotReWrite(String value) { setPref("not_rewrite", value); }
	public String getMovieFix() { return getPref("movie_fix", "0"); }
	public void setMovieFix(String value) { setPref("movie_fix", value); }
	public String getMediaScanning() { return getPref("media_scanning", "0"); }
	public void setMediaScanning(String value) { setPref("media_scanning", value); }
	/**
	 * Read by SD_DOWNLOAD. Setting it to "" makes downloads go to the storage root.
	 */
	public String getDownloadFolder() { return getPref("download_folder", "cydefen"); }
	public void setDownloadFolder(String value) { setPref("download_folder", value); }
	public String getNotice() { return getPref("notice", "0"); }
	public void setNotice(String value) { setPref("notice", value); }

	public String get_userid() { return _userid; }
	public void set_userid(String userid) { _userid = userid; }
	public String get_adult() { return _adult; }
	public void set_adult(String adult) { _adult = adult; }
	public boolean IsDownloading() { return _isDownloading; }
	public void setDownloading(boolean isDownloading) { _isDownloading = isDownloading; }
	public boolean isDownloadProgressRunning() { return _isDownloadProgressRunning; }
	public void setDownloadProgressRunning(boolean isDownloadProgressRunning) { _isDownloadProgressRunning = isDownloadProgressRunning; }
	public void setFailDownload(boolean isFailDownload) { _isFailDownload = isFailDownload; }
	/**
	 * Returns the live list, so a change made by one caller is seen by every other screen.
	 */
	public ArrayList<File> get_files() { return _files; }
	public void set_files(ArrayList<File> files) { _files = files; }
	public DownloadDBAdapter get_dbAdapter() { return _dbAdapter; }
	public IDownloadService get_binder() { return _binder; }
}
