/*
 * Drives the Main launch screen under Robolectric through four cases: a normal start, server
 * maintenance, a newer app version and an unreachable server. Each test builds Main and then runs
 * the main looper with Host.idleUntil until a dialog or a list state appears, because Main's
 * server checks finish only as the looper runs. Each test then reads the next started activity
 * intent to see whether Main handed off to Storage, went to the market or stopped. The member and
 * server objects come from AppTest and carry login and server state between launches.
 */
package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.stub.Host;
import com.cydefen.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTest {
	/**
	 * Builds and resumes Main and returns at once; callers poll for the outcome themselves.
	 */
	private Main launch() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void launchMakesFolderAndOpensStorageWithFirstCategory() throws Exception {
		// The folder must be absent here so that the check after launch proves the launch created
		// it.
		assertFalse(new java.io.File(member.SD_DOWNLOAD()).exists());
		Main main = launchApp();
		assertTrue(new java.io.File(member.SD_DOWNLOAD()).isDirectory());
		Storage storage = Host.follow(main);
		ListView list = (ListView) storage.findViewById(R.id.lstContents);
		// ListView.getCount includes footer views, so a count above one means at least one content
		// row has arrived besides the footer.
		Host.idleUntil(() -> list.getCount() > 1);
		assertEquals("(영화)", ((TextView) storage.findViewById(R.id.txtStorageCount)).getText().toString());
		assertEquals("바다 액션 1", ((com.cydefen.ref.Content) list.getAdapter().getItem(0)).getTitle());
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void maintenanceShowsItsMessageAndGoesNoFurther() throws Exception {
		server.setInspection("1");
		Main main = launch();
		Host.idleUntil(() -> dialogMessage() != null);
		assertEquals("서버 점검 중입니다.", dialogMessage());
		// A null next intent shows that Main stopped at the maintenance message and opened
		// nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void newerVersionAsksThenMarketOrStorage() throws Exception {
		server.setVersion(2);
		member.setLoginInfo("1", "1", "tester", "cydefen.com", "pass1234");
		Main main = launch();
		Host.idleUntil(() -> dialogMessage() != null);
		assertEquals("새 버전이 나왔습니다. 업데이트 하시겠습니까?", dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Declining the update lets Main go on: it finishes and starts Storage, and the saved
		// login info set above gives the user id "tester".
		press(DialogInterface.BUTTON_NEGATIVE);
		Host.idleUntil(main::isFinishing);
		assertEquals(Storage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("tester", member.get_userid());

		// Clears the dialogs recorded from the first launch, so the poll below waits for the
		// second Main's own dialog.
		ShadowAlertDialog.reset();
		Main second = launch();
		Host.idleUntil(() -> dialogMessage() != null);
		// Accepting the update opens the market page on the local server at port 18080 and
		// finishes Main without starting Storage.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(second).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://localhost:18080/market", market.getDataString());
		assertTrue(second.isFinishing());
	}

	@Test
	public void serverDownSaysSo() throws Exception {
		// With the server stopped, the first request fails and Main shows server_connect_fail
		// instead of going on.
		StubServer.stop();
		Main main = launch();
		Host.idleUntil(() -> dialogMessage() != null);
		assertEquals(main.getString(R.string.server_connect_fail), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
