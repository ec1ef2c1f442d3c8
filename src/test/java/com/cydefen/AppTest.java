/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh server and prepares the
 * host, and it keeps the Member object so tests can change its state directly. The helpers drive
 * real activities and then spin the main looper through Host.idleUntil until a visible condition
 * holds, because the app's network answers arrive asynchronously. answered pairs a step with
 * waiting for a new dialog or for the screen to finish; press and dialogMessage then act on or
 * read that latest dialog.
 */
package com.cydefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.cydefen.ref.Member;
import com.cydefen.stub.Host;
import com.cydefen.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a fresh stand-in server, with the host's part done. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected Member member;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		// Host.prepare returns the Member that tests change directly, for example through
		// set_userid.
		member = Host.prepare();
	}

	/** Starts the app from its launcher, as a user does, and waits for Main to hand on. */
	protected Main launchApp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main finishing is the sign that it has passed control on to the next screen.
		Host.idleUntil(main::isFinishing);
		return main;
	}

	protected Storage openStorage() {
		Storage storage = Robolectric.buildActivity(Storage.class).setup().get();
		ListView list = (ListView) storage.findViewById(R.id.lstContents);
		// A count above one shows that the first page has arrived.
		Host.idleUntil(() -> list.getCount() > 1);
		return storage;
	}

	/** Opens an item as Storage does and waits for it to show (or close). */
	protected Content openItem(String idx) {
		Content content = Robolectric.buildActivity(Content.class, new android.content.Intent().putExtra("idx", idx)).setup().get();
		// An item either shows its title or closes itself, as item 1003 does in ContentTest.
		Host.idleUntil(() -> content.isFinishing() || ((android.widget.TextView) content.findViewById(R.id.txtTitle)).length() > 0);
		// One more idle runs whatever the answer posted after the title was set.
		shadowOf(Looper.getMainLooper()).idle();
		return content;
	}

	/** Opens an item as the user tester, presses its download button and waits for the answer. */
	protected Content contentDownload(String idx) {
		// Logs in by setting the id directly, without a server login.
		member.set_userid("tester");
		Content content = openItem(idx);
		answered(content, () -> content.findViewById(R.id.btnDownload).performClick());
		return content;
	}

	/** Does the step, then runs the main looper until the screen shows a new dialog or finishes. */
	protected static void answered(android.app.Activity screen, Runnable step) {
		// The current dialog is saved so that a new one can be told apart by identity rather than
		// by its message.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		// Also stops when the screen finishes, because a step that starts another screen may end
		// this one without showing any dialog.
		Host.idleUntil(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	/** Presses a button of the latest dialog. */
	protected static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs whatever the click posted, such as the next request or the dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text that a screen's TextView shows. */
	protected static String text(android.app.Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown; String.valueOf turns a null message into
		// "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
