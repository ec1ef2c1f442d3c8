/*
 * Runs the launcher checks on a background thread and then leaves for the storage screen. After a
 * one-second pause the thread creates the download directory and asks the server for maintenance
 * status, then for the latest version. If both pass, it either logs in with the saved credentials
 * or clears the user id; either way it ends in moveStorage. A check returns false when it has
 * posted its own dialog, which stops the chain and leaves the next step to that dialog's buttons.
 * All screen work is posted through _handler, and _xmlURL and _builder are overwritten by each
 * step.
 */
package com.cydefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;

import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.io.File;
import java.net.URLEncoder;

import org.jdom.Element;

/**
 * 런쳐 액티비티
 * 점검, 버전 확인, 로그인을 처리
 */

public class Main extends Activity {
	/**
	 * Application object cast to Member; the login state every step reads and changes.
	 */
	private Member _member = null;	// 회원 정보
	private AlertDialog.Builder _builder;
	private XmlURL _xmlURL;			// XML 요청 클래스
	
	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler _handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the application class to be Member, otherwise this cast throws
		// ClassCastException.
		_member = (Member)getApplication();
		
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// 서버 요청은 메인 스레드에서 할 수 없으므로 이 스레드에서 하고, 화면 일은 _handler로 넘긴다
		new Thread(new Runnable(){
			public void run (){
						SystemClock.sleep(1000);
						
						// SD카드에 다운로드 디렉토리 만들기
						File dir = new File(_member.SD_DOWNLOAD());
						// mkdir creates only the last path element and returns false without
						// throwing when it cannot; the result is ignored.
						if (!dir.exists()) {
							dir.mkdir();
						}
						
						// 점검 XML 요청 및 체크
						if (inspectionCheck() == true) {
							// 버전 XML 요청 및 체크
							if (versionCheck() == true) {								
								// 자동 로그인 정보 유무에 따른 처리
								if (_member.getAutoLogin().equals("1")) {	// 자동 로그인 인경우
									// 로그인(보관함으로 이동)
									login(_member.get_id(), _member.get_domain(), _member.get_pwd());
									// login has already run synchronously on this thread, so this
									// logs after moveStorage was posted.
									Log.i("LOGIN INFO", "[" + _member.get_id() + "]");
								} else {	// 자동 로그인이 아닌경우
									// Non-auto-login path clears the user id before going to
									// storage.
									_member.set_userid("");
									
									moveStorage();
								}
							}
						}
			}
		}).start();
	}
	
	/**
	 * 로그인
	 * @param id 회원 id
	 * @param domain 회원 도메인
	 * @param pwd 회원 패스워드
	 */
	private void login(final String id, final String domain, final String pwd) {
		try {
			// Each request builds a fresh XmlURL and replaces the shared field.
			_xmlURL = new XmlURL(this, XmlURLType.LOGIN);
			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
			
			// The one-argument encode uses the platform default charset, e.g. "a b&c" becomes
			// "a+b%26c".
			String params = "id=" + URLEncoder.encode(id) + "&domain=" + URLEncoder.encode(domain) + "&passwd=" + URLEncoder.encode(pwd);
			Element root = _xmlURL.getRootElement(params);		// XML의 root
			
			// Only code "0" counts as failure; any other value is success. A null root or missing
			// code throws and lands in the catch below.
			if (root.getChildText("code").equals("0")) {
				Log.i("Login", "Fail");
				// Turns off auto-login, so the next launch takes the non-auto path.
				_member.setAutoLogin("0");
				_member.set_userid("");
			} else {
				Log.i("Login", "Suss");
				// 성공시 상태를 세팅
				_member.setMember(root);
			}
				
			// 보관함으로 이동
			moveStorage();
		} catch (Exception e) {
			e.printStackTrace();
			// Every outcome, including exceptions, still leaves for storage.
			moveStorage();
		}
	}
	
	/**
	 * 보관함으로 이동 (어느 스레드에서 불러도 메인 스레드에서)
	 */
	private void moveStorage() {
		// Posting lets worker threads and dialog buttons call this alike.
		_handler.post(new Runnable(){
			public void run(){
				Intent intent = new Intent(Main.this, Storage.class);
				startActivity(intent);
				// Finishing removes the launcher from the back stack.
				finish();
			}
		});
	}
	
	/**
	 * 버전 체크
	 * 성공시 TRUE, 실패시 FALSE 반환
	 */
	private boolean versionCheck() {
		boolean versionSubmit = true;
		
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			_xmlURL = new XmlURL(this, XmlURLType.VERSION);
			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());

			final Element root = _xmlURL.getRootElement();				// XML의 root
			// A null root skips the comparison, so the check passes.
			if (root != null) {
				// Numeric comparison, e.g. ver_code 12 against installed 11 shows the update
				// dialog; a missing or non-numeric value throws and reaches the catch.
				int code = Integer.parseInt(root.getChildText("ver_code"));
				if (code > info.versionCode) {
					versionSubmit = false;
					
					_handler.post(new Runnable(){
						public void run(){
					_builder = new AlertDialog.Builder(Main.this);
					_builder.setTitle(getResources().getText(R.string.notice));
					_builder.setMessage(root.getChildText("message"));
					_builder.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse(root.getChildText("path")));
							startActivity(marketIntent);
							
							_member.finishApplication();
							finish();
						}
					});
					_builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (_member.getAutoLogin().equals("1")) {	// 자동 로그인 인경우
								// 로그인(보관함으로 이동), 서버 요청이므로 다른 스레드에서
								new Thread(new Runnable(){
									public void run(){
										login(_member.get_id(), _member.get_domain(), _member.get_pwd());
									}
								}).start();
								// Logs before login has finished, since that thread runs
								// concurrently.
								Log.i("LOGIN INFO", "[" + _member.get_id() + "]");
							} else {
								moveStorage();
							}
						}
					});
					_builder.show();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// Shows the server-failure dialog; returning false keeps the chain from going on.
			closeApplication();
			versionSubmit = false;
		}
		
		return versionSubmit;
	}
	
	/**
	 * 점검 체크
	 * 성공시 TRUE, 실패시 FALSE 반환
	 */
	private boolean inspectionCheck() {
		boolean inspectionSubmit = true;
		
		try {
			// 점검 확인 페이지
			_xmlURL = new XmlURL(this, XmlURLType.INSPECTION);
			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
			
			final Element root = _xmlURL.getRootElement();				// XML의 root
			
			// Only "1" blocks; other codes pass. A missing code throws and goes to the catch.
			if (root.getChildText("code").equals("1")) {	// 점검 중
				inspectionSubmit = false;

				_handler.post(new Runnable(){
					public void run(){
				_builder = new AlertDialog.Builder(Main.this);
				_builder.setTitle(getResources().getText(R.string.notice));
				_builder.setMessage(root.getChildText("message"));
				_builder.setNeutralButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_member.finishApplication();
						finish();
						
						// 프로세스 죽임
						Handler mHandler = new Handler();
						// The kill is delayed one second after finish, giving the activity time to
						// close first.
						mHandler.postDelayed(new Runnable(){
							public void run(){
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}, 1000);
					}
				});
				_builder.show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			closeApplication();
			inspectionSubmit = false;
		}
		
		return inspectionSubmit;
	}
	
	/**
	 * 애플리케이션 종료
	 */
	private void closeApplication() {
		// Shared failure dialog for both checks; its only button ends the app and kills the
		// process.
		_handler.post(new Runnable(){
			public void run(){
		_builder = new AlertDialog.Builder(Main.this);
		_builder.setMessage(R.string.server_connect_fail);
		_builder.setNeutralButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_member.finishApplication();
				finish();
				
				// 프로세스 죽임
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable(){
					public void run(){
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, 1000);
			}
		});
		_builder.show();
			}
		});
	}
}
