package com.cydefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Login screen. On success it stores the credentials and routes by the "type" extra.
 */
public class Login extends Activity {

	private XmlURL _xmlURL;

	private AlertDialog.Builder _builder;

	private CheckBox _chkSaveID;
	private CheckBox _chkAutoLogin;

	private ImageButton _btnLogin;
	private ImageButton _btnJoin;

	private Button _btnfindID;
	private Button _btnfindPWD;

	private EditText _txtUserID;
	private EditText _txtUserPWD;
	private Spinner _selDomain;

	private Member _member;

	private ArrayList<CharSequence> _domains;

	private DialogInterface.OnClickListener DialogDismissClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		_member = (Member) getApplication();

		_btnLogin = (ImageButton) findViewById(R.id.btnLogin);
		_txtUserID = (EditText) findViewById(R.id.txtID);
		_txtUserPWD = (EditText) findViewById(R.id.txtPassword);

		_chkSaveID = (CheckBox) findViewById(R.id.chkIdSave);
		_chkAutoLogin = (CheckBox) findViewById(R.id.chkIsAutoLogin);

		_selDomain = (Spinner) findViewById(R.id.selDomain);
		_btnJoin = (ImageButton) findViewById(R.id.btnJoin);

		_btnfindID = (Button) findViewById(R.id.btnFindID);
		_btnfindPWD = (Button) findViewById(R.id.btnFindPassword);

		_builder = new AlertDialog.Builder(this);
		_builder.setTitle(getResources().getText(R.string.login_fail));
		_builder.setNeutralButton(getResources().getText(R.string.OK),
				DialogDismissClickListener);

		// Must run before the adapter is built, because it makes _domains, which it fills once the
		// list has loaded. If loading fails it finishes the activity.
		setDomains();

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, _domains);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if (adapter != null)
			_selDomain.setAdapter(adapter);

		_btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// An empty ID or password shows a message and sends no request.
				if (_txtUserID.getText().toString().equals("")) {
					_builder.setMessage("아이디를 입력하세요.");
					_builder.show();
					return;
				}

				if (_txtUserPWD.getText().toString().equals("")) {
					_builder.setMessage("비밀번호를 입력하세요.");
					_builder.show();
					return;
				}

				login(_txtUserID.getText().toString(), _selDomain
						.getSelectedItem().toString(), _txtUserPWD.getText()
						.toString());
			}
		});

		_btnJoin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Uri uri = Uri.parse(getResources().getText(R.string.url_join)
						.toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		_btnfindID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Uri uri = Uri.parse(getResources().getText(R.string.url_find_id)
						.toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		_btnfindPWD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Uri uri = Uri.parse(getResources().getText(R.string.url_find_pwd)
						.toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		// The saved ID is restored only when id_save is "1"; setDomains picks its domain once the
		// list has loaded.
		if (_member.get_id_save().equals("1")) {
			_chkSaveID.setChecked(true);
			_txtUserID.setText(_member.get_id());
		}
	}

	/** Made with the activity on the main thread, so posted work runs there. */
	private Handler handler = new Handler();

	/**
	 * Sends the login from a worker thread, as the platform refuses the network on the main
	 * thread, and handles the answer on the main thread.
	 */
	private void login(final String userid, final String domain, final String pwd) {

		_xmlURL = new XmlURL(this, XmlURLType.LOGIN);

		new Thread(new Runnable() {
		public void run() {
			// Each value is URL-encoded, so '&' or '=' in a password cannot split the parameters.
			// This overload uses the platform default charset.
			String param = "id=" + URLEncoder.encode(userid);
			param = param + "&domain=" + URLEncoder.encode(domain);
			param = param + "&passwd=" + URLEncoder.encode(pwd);

			final Element result = _xmlURL.getRootElement(param);
			handler.post(new Runnable() {
			public void run() {
		try {
			// A code of "0" is a failure and shows the server's message. Any other code is treated
			// as success.
			if (result.getChildText("code").equals("0")) {
				_builder.setMessage(result.getChildText("message"));
				_builder.show();
			} else {
				// Flags are stored as "1"/"0" strings, matching the id_save check in onCreate.
				_member.setLoginInfo(_chkAutoLogin.isChecked() ? "1" : "0",
						_chkSaveID.isChecked() ? "1" : "0", userid, domain, pwd);

				_member.setMember(result);

				// "setting" only closes this screen. "download" and "mypage" open those screens.
				// Any other value opens Storage.
				String type = getIntent().getStringExtra("type");
				Log.i("@@@@@@@@@@@@",type);
				if (type.equals("setting"))
					Login.this.finish();
				else if (type.equals("download")) {
					Intent i = new Intent(Login.this, com.cydefen.Download.class);
					startActivity(i);
					Login.this.finish();
				} else if (type.equals("mypage")) {
					Intent i = new Intent(Login.this, com.cydefen.MyPage.class);
					startActivity(i);
					Login.this.finish();
				} else {
					Intent i = new Intent(Login.this, com.cydefen.Storage.class);
					startActivity(i);
					Login.this.finish();
				}

				// finish() does not stop this method, so the broadcast is sent after every route.
				Intent i = new Intent(_member.getApp()
						+ "LOGIN_TEXT_UPDATE");
				sendBroadcast(i);

				Log.i("Login", "Suss");
			}

		} catch (Exception e) {
			// Failures are only logged here; a failed fetch has shown XmlURL's toast.
			e.printStackTrace();
		}
			}
			});
		}
		}).start();
	}

	/**
	 * Domains come from the text of each "item" child, in document order.
	 */
	@SuppressWarnings("unchecked")
	public void setDomains() {

			_xmlURL = new XmlURL(this, XmlURLType.DOMAIN);

			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());

			_domains = new ArrayList<CharSequence>();

		// Fetched on a worker thread, as the platform refuses the network on the main thread; the
		// list that the spinner shows is filled on the main thread.
		new Thread(new Runnable() {
		public void run() {
		try {
			Element data;

			data = _xmlURL.getRootElement();

			final List<Element> rowElements = data.getChildren("item");

			handler.post(new Runnable() {
			public void run() {
			for (Iterator it = rowElements.iterator(); it.hasNext();) {
				Element rowelement = (Element) it.next();
				_domains.add(rowelement.getText());
			}
			((ArrayAdapter<?>) _selDomain.getAdapter()).notifyDataSetChanged();
			// The saved domain is matched by exact text; with no match the spinner keeps its
			// first item.
			if (_member.get_id_save().equals("1")) {
			for (int i = 0; i < _domains.size(); i++) {
				if (_member.get_domain().equals(_domains.get(i).toString())) {
					_selDomain.setSelection(i);
					break;
				}
			}
			}
			}
			});

		} catch (Exception e) {
			e.printStackTrace();
			// Without a domain list the screen cannot log in, so it closes.
			Login.this.finish();
		}
		}
		}).start();
	}
}
