/*
 * Presents the app's settings screen and keeps its controls in step with the shared Member
 * application object. Each check box writes "1" or "0" to a Member setting when toggled, and the
 * stored values are applied to the boxes at the end of onCreate, after the listeners are attached.
 * The login row either logs out, clearing the user id, adult flag and auto-login and broadcasting
 * stop and finish actions for downloads, or opens the Login screen. A receiver updates the
 * download path or login label, or closes the screen, on app-prefixed broadcasts. The tab row
 * moves to other screens and finishes this one, except the fourth tab, which opens the homepage.
 */
package com.cydefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydefen.ref.BaseActivity;
import com.cydefen.ref.Member;

public class Setting extends BaseActivity {
	private LinearLayout _btnTab01;
	private LinearLayout _btnTab02;
	private LinearLayout _btnTab03;
	private LinearLayout _btnTab04;
	private Member _member;
	private RelativeLayout _noticeGroup;	
	private RelativeLayout _loginGroup;
	private BroadcastReceiver _receiver;
	
	// 세팅 옵션 
	private CheckBox _chkAutoLogin;
	private CheckBox _chkNotRewrite;
	private CheckBox _chkUse3G;
	private CheckBox _chkMovieFix;
	private CheckBox _chkMediaScan;
	private CheckBox _chkDownload;
	private ImageButton _btnChoice;
	private TextView _txtDownloadDir;
	private TextView _txtVersion;
	private TextView _txtLogin;
	private PackageInfo _packageInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		
		// Member is the Application instance, so settings written here are seen by every activity
		// that reads it.
		this._member = (Member)getApplication();
		
		setTabButton();
		
		this._noticeGroup = (RelativeLayout)findViewById(R.id.NoticeGroup);
		
		this._noticeGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(Setting.this, Board.class);
				in.putExtra("code", "notice");
				Setting.this.startActivity(in);				
			}
		});
		
		this._loginGroup = (RelativeLayout)findViewById(R.id.LoginGroup);
		
		this._loginGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Logout path; setChecked(false) also fires the auto-login listener, which writes
				// "0" again, before the box is disabled.
				if( _member.IsLogin() ){
					_member.set_userid("");
					_member.set_adult("0");
					_member.setAutoLogin("0");
					
					_chkAutoLogin.setChecked(false);
					_chkAutoLogin.setEnabled(false);
					
					_txtLogin.setText("로그인");
					
					// Both broadcasts use the app-prefixed action names, so only receivers
					// registered with the same getApp() prefix will match.
					Intent intent = new Intent(_member.getApp() + "DOWNLOAD_STOP");
					Setting.this.sendBroadcast(intent);

					intent = new Intent(_member.getApp() + "DOWNLOAD_ACTIVITY_FINISH");
					Setting.this.sendBroadcast(intent);					
				}else{
					// Login path; the label is not changed here but waits for the
					// LOGIN_TEXT_UPDATE broadcast handled by the receiver below.
					Intent intent = new Intent(Setting.this, Login.class);
					intent.putExtra("type", "setting");
					Setting.this.startActivity(intent);						
				}
							
			}
		});
		
		this._txtDownloadDir = (TextView)findViewById(R.id.txtSDRoot);
		this._txtVersion = (TextView)findViewById(R.id.txtVersion);
		this._txtLogin = (TextView)findViewById(R.id.txtLogin);
		
		this._chkAutoLogin = (CheckBox)findViewById(R.id.chkAutologin);
		this._chkUse3G = (CheckBox)findViewById(R.id.chk3Guse);
		this._chkNotRewrite = (CheckBox)findViewById(R.id.chkFileRewrite);
		this._chkMovieFix = (CheckBox)findViewById(R.id.chkMovieFix);
		this._chkMediaScan = (CheckBox)findViewById(R.id.chkMediaScanning);
		this._chkDownload = (CheckBox)findViewById(R.id.chkDownload);
		
		this._btnChoice = (ImageButton)findViewById(R.id.btnChoice);
		
		// An empty folder shows the storage root alone; otherwise the root and folder are joined
		// with "/", for example "/mnt/sdcard" and "Movies" give "/mnt/sdcard/Movies".
		if( this._member.getDownloadFolder().equals("") == false )
			this._txtDownloadDir.setText(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(this._member.getDownloadFolder()));
		else
			this._txtDownloadDir.setText(Environment.getExternalStorageDirectory().getAbsolutePath());

		if( _member.IsLogin() ){
			_txtLogin.setText("로그아웃");
		}
		else
		{
			// Auto-login can only be toggled while logged in; the receiver enables it again after
			// a login.
			_chkAutoLogin.setEnabled(false);
		}
		
		// If the package lookup fails, the stack trace is printed and the version text keeps its
		// layout value.
		try {
			_packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			_txtVersion.setText(_packageInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// These listeners are attached before the stored values are applied at the end of
		// onCreate, so any box whose state changes there writes the same value back to Member.
		_chkAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setAutoLogin(isChecked ? "1" : "0");				
			}
		});
		
		_chkDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setBackDownloading(isChecked ? "1" : "0");
			}
		});
		
		_chkUse3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setUser3G(isChecked ? "1" : "0");
			}
		});
		
		_chkNotRewrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setNotReWrite(isChecked ? "1" : "0");
			}
		});
		
		_chkMovieFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setMovieFix(isChecked ? "1" : "0");
			}
		});
		
		_chkMediaScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_member.setMediaScanning(isChecked ? "1" : "0");
			}
		});
		
		_btnChoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in  = new Intent(Setting.this, Directory.class);
				// Passes the displayed path, as the CharSequence from the text view, as the "dir"
				// extra.
				in.putExtra("dir", _txtDownloadDir.getText());
				Setting.this.startActivity(in);					
			}
		});
		
		_receiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				// Uses the same empty-folder rule as the startup display, so the path is rebuilt
				// after the folder is changed elsewhere.
				if( intent.getAction().equals(_member.getApp() + "DOWNLOAD_FOLDER_UPDATE") ){
					if( _member.getDownloadFolder().equals("") == false )
						_txtDownloadDir.setText(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(_member.getDownloadFolder()));
					else
						_txtDownloadDir.setText(Environment.getExternalStorageDirectory().getAbsolutePath());						
				}else if( intent.getAction().equals(_member.getApp()+"LOGIN_TEXT_UPDATE")){
					
						// The auto-login box's enabled state follows the login state, as it does
						// at startup.
						if(_member.IsLogin())
						{
							_chkAutoLogin.setEnabled(true);
							_txtLogin.setText("로그아웃");
						}
						else
						{
							_chkAutoLogin.setEnabled(false);
							_txtLogin.setText("로그인");
						}
				}else if( intent.getAction().equals(_member.getApp()+"ACTIVITY_FINISH"))
				{
					Setting.this.finish();
				}
			}	
        };
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(_member.getApp() + "DOWNLOAD_FOLDER_UPDATE");
        iFilter.addAction(_member.getApp()+"LOGIN_TEXT_UPDATE");
        // All three actions share the getApp() prefix, so senders must build the names the same
        // way.
        iFilter.addAction(_member.getApp()+"ACTIVITY_FINISH");
        registerReceiver(_receiver, iFilter);
		
		//bind!
			
		_chkAutoLogin.setChecked(this._member.getAutoLogin().equals("1"));
		_chkUse3G.setChecked(this._member.getUser3G().equals("1"));
		_chkNotRewrite.setChecked(this._member.getNotReWrite().equals("1"));
		_chkMovieFix.setChecked(this._member.getMovieFix().equals("1"));
		_chkMediaScan.setChecked(this._member.getMediaScanning().equals("1"));
		_chkDownload.setChecked(this._member.getBackDownloading().equals("1"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in onCreate.
		unregisterReceiver(_receiver);
	}
	
	private void setTabButton()
	{
		this._btnTab01 = (LinearLayout)findViewById(R.id.Tab01);
		this._btnTab02 = (LinearLayout)findViewById(R.id.Tab02);
		this._btnTab03 = (LinearLayout)findViewById(R.id.Tab03);
		this._btnTab04 = (LinearLayout)findViewById(R.id.Tab04);
		
		this._btnTab01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent in = new Intent(Setting.this, Storage.class);
				// SINGLE_TOP reuses the target if it is already on top, and finishing this screen
				// keeps it off the back stack.
				in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Setting.this.startActivity(in);
				Setting.this.finish();		    				
			}
		});
		
		this._btnTab02.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent in = new Intent(Setting.this, Download.class);
				in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Setting.this.startActivity(in);
				Setting.this.finish();		    				
			}
		});
		
		this._btnTab03.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {     
				// Starts MyPage without the SINGLE_TOP flag the first two tabs use, then finishes
				// this screen.
				Intent in = new Intent(Setting.this, MyPage.class);
				Setting.this.startActivity(in);
				Setting.this.finish();					
			}
		});
		
		this._btnTab04.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the homepage URL from resources with a view intent; this screen stays
				// open.
				Uri uri = Uri.parse(getResources().getText(R.string.url_homepage).toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));				
			}
		});
	}
}
