/*
 * Tests the Setting screen and what it reaches. Toggles are stored in member and shown again on
 * the next open. The login row logs in or out. The download folder is chosen through the Directory
 * screen and the MakeDirectory dialog. The notice row loads the board page. Back asks before
 * ending the app, and its answer depends on background downloading, the network type and a running
 * download. Network changes are toasted, and each screen's tab bar opens the other screens.
 * broadcasts() turns every intent sent through the application into its action string, in the
 * order sent, so tests can check the app-wide stop and finish signals.
 */
package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.stub.Host;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {
	private Setting open() {
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	private List<String> broadcasts() {
		return shadowOf(member).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
	}

	@Test
	public void togglesAreKeptAndShownAgain() {
		Setting setting = open();
		// For a guest the auto-login box is disabled.
		assertFalse(((CheckBox) setting.findViewById(R.id.chkAutologin)).isEnabled());
		// File rewrite starts checked by default.
		assertTrue(((CheckBox) setting.findViewById(R.id.chkFileRewrite)).isChecked());
		assertEquals("1.0", text(setting, R.id.txtVersion));
		((CheckBox) setting.findViewById(R.id.chkDownload)).setChecked(true);
		((CheckBox) setting.findViewById(R.id.chkFileRewrite)).setChecked(false);
		// A checkbox change is saved at once as "1" or "0", without any save button.
		assertEquals("1", member.getBackDownloading());

		// A fresh Setting reads the stored values back into its boxes.
		setting = open();
		assertTrue(((CheckBox) setting.findViewById(R.id.chkDownload)).isChecked());
		assertFalse(((CheckBox) setting.findViewById(R.id.chkFileRewrite)).isChecked());
		// Unchecking rewrite stores "0" under getNotReWrite.
		assertEquals("0", member.getNotReWrite());
	}

	@Test
	public void theLoginRowLogsOutOrOpensLogin() {
		Setting setting = open();
		// For a guest the login row opens Login with type "setting".
		setting.findViewById(R.id.LoginGroup).performClick();
		Intent login = shadowOf(setting).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("setting", login.getStringExtra("type"));

		member.set_userid("grownup");
		member.set_adult("1");
		member.setAutoLogin("1");
		// Setting refreshes its login label on LOGIN_TEXT_UPDATE; idle lets the receiver run
		// before the label is read.
		setting.sendBroadcast(new Intent(member.getApp() + "LOGIN_TEXT_UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("로그아웃", text(setting, R.id.txtLogin));
		// While logged in, the row logs out. It clears the login, the adult flag and auto-login,
		// shows "로그인" again, and broadcasts DOWNLOAD_STOP and DOWNLOAD_ACTIVITY_FINISH.
		setting.findViewById(R.id.LoginGroup).performClick();
		assertFalse(member.IsLogin());
		assertEquals("0", member.get_adult());
		assertEquals("0", member.getAutoLogin());
		assertEquals("로그인", text(setting, R.id.txtLogin));
		assertTrue(broadcasts().contains(member.getApp() + "DOWNLOAD_STOP"));
		assertTrue(broadcasts().contains(member.getApp() + "DOWNLOAD_ACTIVITY_FINISH"));
	}

	@Test
	public void aFolderIsMadeAndAppointed() throws Exception {
		Setting setting = open();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The default download folder is "cydefen" under external storage, shown as an absolute
		// path.
		assertEquals(root + "/cydefen", text(setting, R.id.txtSDRoot));
		setting.findViewById(R.id.btnChoice).performClick();
		Directory directory = Host.follow(setting);
		ListView list = (ListView) directory.findViewById(R.id.lstDirectory);
		// Row 0 of the Directory list is the ".." entry.
		assertEquals("..", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtName)).getText().toString());

		directory.findViewById(R.id.btnMake).performClick();
		MakeDirectory make = (MakeDirectory) ShadowDialog.getLatestDialog();
		// Saving with an empty name only shows the config_download_folder_make toast.
		make.findViewById(R.id.btnSave).performClick();
		assertEquals(setting.getString(R.string.config_download_folder_make), ShadowToast.getTextOfLatestToast());
		// A file named notes.txt now takes that name, so no folder can be made with it. The list
		// then holds a single row, and clicking row 0 (the ".." row) leaves the picker at
		// root/cydefen.
		new java.io.File(root, "cydefen/notes.txt").createNewFile();
		((EditText) make.findViewById(R.id.txtName)).setText("notes.txt");
		make.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(root + "/cydefen", text(directory, R.id.txtDirectory));

		directory.findViewById(R.id.btnMake).performClick();
		make = (MakeDirectory) ShadowDialog.getLatestDialog();
		((EditText) make.findViewById(R.id.txtName)).setText("movies");
		make.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Saving a free name creates the folder and moves the picker into it, here root +
		// "/cydefen/movies".
		assertEquals(root + "/cydefen/movies", text(directory, R.id.txtDirectory));
		assertTrue(new java.io.File(root, "cydefen/movies").isDirectory());

		// Appointing stores the path relative to the storage root, "cydefen/movies". SD_DOWNLOAD
		// gives root + "/cydefen/movies", Setting's label shows the same path, and Directory
		// finishes.
		directory.findViewById(R.id.btnAppoint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cydefen/movies", member.getDownloadFolder());
		assertEquals(root + "/cydefen/movies", member.SD_DOWNLOAD());
		assertEquals(root + "/cydefen/movies", text(setting, R.id.txtSDRoot));
		assertTrue(directory.isFinishing());
	}

	@Test
	public void theNoticeRowLoadsTheBoardPage() throws Exception {
		Setting setting = open();
		setting.findViewById(R.id.NoticeGroup).performClick();
		Board board = Host.follow(setting);
		// The notice page is checked as the last URL loaded into the board's WebView.
		String url = shadowOf((android.webkit.WebView) board.findViewById(R.id.webBoard)).getLastLoadedUrl();
		assertEquals("http://localhost:18080/board/notice", url);
	}

	/** Downloads go on only with back-downloading on, Wi-Fi and a download running; else the app ends. */
	@Test
	public void backAsksAndEndsTheAppUnlessDownloadsGoOnOverWifi() throws Exception {
		// This message means downloads will stop when the app ends.
		String ends = "종료시 파일 다운로드는 자동으로 종료됩니다.";
		// A cache file is created so the test can tell whether ending the app empties the cache
		// directory.
		java.io.File cached = new java.io.File(member.getCacheDir(), "page.tmp");
		cached.createNewFile();
		launchApp();
		// Background downloading is on but no download runs, so Back still warns that downloads
		// end; the negative button keeps Setting open.
		member.setBackDownloading("1");
		Setting setting = open();
		setting.onBackPressed();
		assertEquals(ends, dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);

		// Download is started with the intent the Content screen asked for, and the test waits
		// until item 1037 is downloading.
		ActivityController<Download> download = Robolectric.buildActivity(Download.class, shadowOf(contentDownload("1037")).getNextStartedActivity()).setup();
		Host.idleUntil(member::IsDownloading);
		// On a mobile network Back still warns that downloads end, even with a download running.
		Host.network(ConnectivityManager.TYPE_MOBILE);
		setting.onBackPressed();
		assertEquals(ends, dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);

		// Wi-Fi, background downloading and a running download together give the "continues"
		// message. Confirming finishes Setting but keeps both the cache file and the download.
		Host.network(ConnectivityManager.TYPE_WIFI);
		setting.onBackPressed();
		assertEquals("종료시 파일 다운로드는 계속 진행 됩니다.", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(setting.isFinishing());
		assertTrue(cached.exists());
		assertTrue(member.IsDownloading());

		// With background downloading off, confirming stops the download, deletes the cache file
		// and broadcasts ACTIVITY_FINISH.
		member.setBackDownloading("0");
		setting = open();
		setting.onBackPressed();
		assertEquals(ends, dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Host.idleUntil(() -> !member.IsDownloading());
		// The Download screen is torn down before the checks, so the final check sees no service
		// connection still bound from it.
		download.pause().stop().destroy();
		assertTrue(setting.isFinishing());
		assertFalse(cached.exists());
		assertTrue(broadcasts().contains(member.getApp() + "ACTIVITY_FINISH"));
		assertTrue(shadowOf(member).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void networkChangesAreToasted() {
		// -1 makes Host.network clear the active network, which should give network_connect_fail.
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1 };
		int[] words = { R.string.network_connect_wifi, R.string.network_connect_mobile, R.string.network_connect_fail };
		for (int i = 0; i < types.length; i++) {
			Host.network(types[i]);
			// The test sends CONNECTIVITY_ACTION itself after each change and then idles, so the
			// app's receiver can show its toast.
			member.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(member.getString(words[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Each tab opens its screen; a null screen is the homepage in the browser. */
	private static void assertTabs(Activity screen, int[] tabs, Class<?>[] screens) {
		// tabs[i] pairs with screens[i].
		for (int i = 0; i < tabs.length; i++) {
			screen.findViewById(tabs[i]).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (screens[i] == null)
				assertEquals(screen.getString(R.string.url_homepage), next.getDataString());
			else
				assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void tabsOpenTheirScreens() {
		// A logged-in user is needed because Download and MyPage send guests to Login instead of
		// showing their tabs.
		member.set_userid("tester");
		// Each screen lacks a tab for itself (Setting has no Tab05, Storage no Tab01 and so on),
		// and Tab04 always opens the homepage.
		assertTabs(open(), new int[] { R.id.Tab01, R.id.Tab02, R.id.Tab03, R.id.Tab04 },
				new Class<?>[] { Storage.class, Download.class, MyPage.class, null });
		assertTabs(openStorage(), new int[] { R.id.Tab02, R.id.Tab03, R.id.Tab04, R.id.Tab05 },
				new Class<?>[] { Download.class, MyPage.class, null, Setting.class });
		assertTabs(Robolectric.buildActivity(Download.class).setup().get(), new int[] { R.id.Tab01, R.id.Tab03, R.id.Tab04, R.id.Tab05 },
				new Class<?>[] { Storage.class, MyPage.class, null, Setting.class });
		assertTabs(Robolectric.buildActivity(MyPage.class).setup().get(), new int[] { R.id.Tab01, R.id.Tab02, R.id.Tab04, R.id.Tab05 },
				new Class<?>[] { Storage.class, Download.class, null, Setting.class });
	}
}
