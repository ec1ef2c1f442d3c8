/*
 * Unlike the tests, Start asserts nothing: it only waits and prints, so a wrong screen shows up in
 * the output rather than as a failure.
 */
package com.cydefen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.Main;
import com.cydefen.R;
import com.cydefen.ref.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (no test, left out of the test run): starts the stand-in server, launches Main
 * under Robolectric as the host would, waits for Storage and its notice and prints what its
 * screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		StubServer.start();
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.idleUntil(() -> main.isFinishing());
		Activity storage = Host.follow(main);
		ListView list = (ListView) storage.findViewById(R.id.lstContents);
		// The rows and the notice come from two fetches; the run waits for both.
		Host.idleUntil(() -> list.getCount() > 1 && Host.showingDialog() != null);
		System.out.println("== " + storage.getClass().getSimpleName() + " "
				+ ((TextView) storage.findViewById(R.id.txtStorageCount)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Content)
				System.out.println(((Content) row).getIdx() + "  " + ((Content) row).getTitle() + "  " + ((Content) row).getDataSize());
		}
		System.out.println("more: " + (list.getFooterViewsCount() > 0 ? "yes" : "no"));
		AlertDialog dialog = Host.showingDialog();
		if (dialog != null)
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
	}

}
