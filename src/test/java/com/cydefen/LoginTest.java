/*
 * Exercises the Login screen. The "type" extra chooses what happens after a successful login: it
 * opens Download, MyPage or Storage, or it just finishes. Failed or incomplete logins show a
 * message and keep the screen open. Screens that need a login send a guest to Login, each with its
 * own type. A saved auto-login is replayed at launch and turned off when the server rejects it.
 * Every login goes through open, which waits for the domain list from the server, and then login,
 * which fills the form and presses the button.
 */
package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.cydefen.stub.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {
	/**
	 * The domain spinner is filled from the server as the looper runs; waiting until it has
	 * entries keeps the later setSelection from landing on an empty spinner.
	 */
	private Login open(String type) {
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("type", type)).setup().get();
		Host.idleUntil(() -> ((Spinner) login.findViewById(R.id.selDomain)).getCount() > 0);
		return login;
	}

	/**
	 * The domain is a spinner position, not a domain name; the id, domain and password are set
	 * before the click, so the click reads all three.
	 */
	private static void login(Login login, String id, int domain, String password) {
		((EditText) login.findViewById(R.id.txtID)).setText(id);
		((Spinner) login.findViewById(R.id.selDomain)).setSelection(domain);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		answered(login, () -> login.findViewById(R.id.btnLogin).performClick());
	}

	@Test
	public void rightPasswordLogsInAndGoesWhereTypeSays() {
		Login login = open("download");
		// The server offers two domains, so positions 0 and 1 are the only valid choices.
		assertEquals(2, ((Spinner) login.findViewById(R.id.selDomain)).getCount());
		((CheckBox) login.findViewById(R.id.chkIsAutoLogin)).setChecked(true);
		((CheckBox) login.findViewById(R.id.chkIdSave)).setChecked(true);
		// Position 1 with this account logs in an adult user, which is why get_adult reads "1"
		// afterwards.
		login(login, "grownup", 1, "adult5678");
		assertTrue(member.IsLogin());
		assertEquals("grownup", member.get_userid());
		assertEquals("1", member.get_adult());
		assertEquals("1", member.getAutoLogin());
		assertEquals(Download.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// The first broadcast after login is the app-prefixed LOGIN_TEXT_UPDATE, the same action
		// SettingTest sends to refresh Setting's login label.
		assertEquals(member.getApp() + "LOGIN_TEXT_UPDATE", shadowOf(member).getBroadcastIntents().get(0).getAction());

		// chkIdSave was checked, so the reopened form is already filled with the last id and
		// domain position.
		login = open("mypage");
		assertEquals("grownup", ((EditText) login.findViewById(R.id.txtID)).getText().toString());
		assertEquals(1, ((Spinner) login.findViewById(R.id.selDomain)).getSelectedItemPosition());
		login(login, "grownup", 1, "adult5678");
		assertEquals(MyPage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		login = open("setting");
		login(login, "tester", 0, "pass1234");
		// The "setting" type starts nothing and only finishes, returning to the screen that opened
		// Login.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());

		login = open("content");
		login(login, "tester", 0, "pass1234");
		assertEquals(Storage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Login login = open("content");
		login(login, "tester", 0, "nope");
		// The message is the server's reply text, not an app string resource.
		assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", dialogMessage());
		// A failed login leaves the member logged out and the screen open for another try.
		assertFalse(member.IsLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldsShowTheirMessage() {
		Login login = open("content");
		// Each call leaves exactly one field empty, so each message is tied to its own field.
		login(login, "", 0, "pass1234");
		assertEquals("아이디를 입력하세요.", dialogMessage());
		login(login, "tester", 0, "");
		assertEquals("비밀번호를 입력하세요.", dialogMessage());
	}

	@Test
	public void screensThatNeedALoginSendAGuestThere() {
		// screens[i] pairs with types[i]: a guest opening that screen must reach Login with that
		// type.
		Class<?>[] screens = { Download.class, Purchase.class };
		String[] types = { "download", "purchase" };
		for (int i = 0; i < screens.length; i++) {
			// asSubclass is needed because the array is typed Class<?> while buildActivity takes
			// an Activity class.
			android.app.Activity screen = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class)).setup().get();
			Intent login = shadowOf(screen).getNextStartedActivity();
			assertEquals(Login.class.getName(), login.getComponent().getClassName());
			assertEquals(types[i], login.getStringExtra("type"));
			// The guarded screen finishes after the redirect, so Back does not return to it.
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void joinAndFindOpenTheirPages() {
		Login login = open("content");
		// buttons[i] pairs with urls[i]; each button opens its string resource URL with
		// ACTION_VIEW.
		int[] buttons = { R.id.btnJoin, R.id.btnFindID, R.id.btnFindPassword };
		int[] urls = { R.string.url_join, R.string.url_find_id, R.string.url_find_pwd };
		for (int i = 0; i < buttons.length; i++) {
			login.findViewById(buttons[i]).performClick();
			Intent page = shadowOf(login).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(login.getString(urls[i]), page.getDataString());
		}
	}

	@Test
	public void launchLogsInWithTheSavedLoginOrFallsBackToGuest() throws Exception {
		Login login = open("setting");
		((CheckBox) login.findViewById(R.id.chkIsAutoLogin)).setChecked(true);
		login(login, "grownup", 1, "adult5678");
		// Clearing the user id and adult flag leaves only the saved auto-login, so the launch
		// below has to log in again from it.
		member.set_userid("");
		member.set_adult("0");
		Main main = launchApp();
		assertEquals(Storage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("grownup", member.get_userid());
		assertEquals("1", member.get_adult());

		member.set_userid("");
		// The saved login now holds a password the server rejects; the launch still reaches
		// Storage as a guest and switches auto-login off ("0").
		member.setLoginInfo("1", "1", "grownup", "cydefen.net", "changed");
		main = launchApp();
		assertEquals(Storage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("0", member.getAutoLogin());
	}
}
