/*
 * Exercises the Storage list: picking a category, paging with the more button, adult gating, the
 * one-time notice and search. Each test opens Storage and waits on list counts, which follow from
 * the server's item data. The counts are 21 rows for the first page, 27 after the next page, 4 for
 * the second category and 3 for the search.
 */
package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.ref.Content;
import com.cydefen.stub.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTest {
	private static ListView list(Storage storage) {
		return (ListView) storage.findViewById(R.id.lstContents);
	}


	@Test
	public void pickerListsAnotherCategory() {
		Storage storage = openStorage();
		storage.findViewById(R.id.btnCategory).performClick();
		// Item 1 of the category picker is the second category, and its label appears in the count
		// text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idleUntil(() -> list(storage).getCount() == 4);
		assertEquals("(드라마)", ((TextView) storage.findViewById(R.id.txtStorageCount)).getText().toString());
	}

	@Test
	public void moreAppendsTheNextPage() {
		Storage storage = openStorage();
		ListView list = list(storage);
		assertEquals(21, list.getCount());
		// The more button lives in the last row, so the test builds that row directly and clicks
		// its button.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.bntListMore).performClick();
		Host.idleUntil(() -> list.getCount() == 27);
		// Position 24 holds the 25th item, which shows that the new page follows the first one in
		// order.
		assertEquals("바다 액션 25", ((Content) list.getAdapter().getItem(24)).getTitle());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void gatesAdultItemsAndCategory() {
		Storage storage = openStorage();
		ListView list = list(storage);
		// Position 3, with id 1004, is an adult item, so a guest gets the login toast.
		list.performItemClick(null, 3, 1004);
		assertEquals(storage.getString(R.string.do_login), ShadowToast.getTextOfLatestToast());
		member.set_userid("tester");
		// A logged-in member whose adult flag is still the default "0" is refused instead.
		list.performItemClick(null, 3, 1004);
		assertEquals(storage.getString(R.string.adult_fail), ShadowToast.getTextOfLatestToast());
		// The reset means the next check sees only the toast the category picker shows.
		ShadowToast.reset();
		storage.findViewById(R.id.btnCategory).performClick();
		// Item 3 is the adult category; it is refused with the same toast and no new screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(storage.getString(R.string.adult_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(storage).getNextStartedActivity());

		// An ordinary item opens the Content screen, with its idx passed as a string extra.
		list.performItemClick(null, 0, 1001);
		Intent open = shadowOf(storage).getNextStartedActivity();
		assertEquals(com.cydefen.Content.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("idx"));
	}

	/** The notice's dialog while it shows; the list's loading dialog may have come after it. */
	private static AlertDialog notice() {
		// Matching on the message tells the notice apart from the list's loading dialog.
		AlertDialog dialog = Host.showingDialog();
		return dialog != null && "씨디펜 서비스 이용 안내입니다.".equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
	}

	@Test
	public void noticeShowsOncePerCode() throws Exception {
		openStorage();
		// The notice is fetched separately from the list, so the test waits for it on its own.
		Host.idleUntil(() -> notice() != null);
		// The neutral button stores "1" in the member's notice preference, and that stored value
		// is what keeps the notice from showing again.
		notice().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", member.getNotice());
		// A second Storage screen, with the same value stored, must not show the notice.
		openStorage();
		// The notice is fetched beside the list; it has had time to come back.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notice());
	}

	@Test
	public void searchListsOnlyMatchingItems() {
		// The controller is kept so that a search intent can be delivered to the running activity
		// through newIntent.
		ActivityController<Storage> controller = Robolectric.buildActivity(Storage.class).setup();
		Storage storage = controller.get();
		Host.idleUntil(() -> list(storage).getCount() == 21);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "바다"));
		Host.idleUntil(() -> list(storage).getCount() == 3);
		for (int i = 0; i < 3; i++)
			assertTrue(((Content) list(storage).getAdapter().getItem(i)).getTitle().contains("바다"));
	}
}
