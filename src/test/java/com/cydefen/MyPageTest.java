package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.stub.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyPageTest extends AppTest {
	/**
	 * Waits for both an attached adapter and an exact count, because the lists are filled from the
	 * server as the looper runs and a partial count would fail the row checks.
	 */
	private static ListView list(Activity a, int id, int rows) {
		ListView list = (ListView) a.findViewById(id);
		Host.idleUntil(() -> list.getAdapter() != null && list.getCount() == rows);
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the row's text and visibility
		// can be read without laying out the ListView.
		return list.getAdapter().getView(position, null, list);
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private void assertOpensItem(Activity a, ListView list, int position, String idx) {
		// A null view and an id of 0 are passed, so the position alone chooses the item here.
		list.performItemClick(null, position, 0);
		Intent open = started(a);
		assertEquals(Content.class.getName(), open.getComponent().getClassName());
		// The content id travels as a String extra, so it is compared as text ("1005"), not as a
		// number.
		assertEquals(idx, open.getStringExtra("idx"));
	}

	@Test
	public void aGuestGoesToLoginAndEachRowOpensItsScreen() {
		MyPage page = Robolectric.buildActivity(MyPage.class).setup().get();
		// As a guest, MyPage sends the user to Login with type "mypage" and finishes itself.
		assertEquals("mypage", started(page).getStringExtra("type"));
		assertTrue(page.isFinishing());

		// A non-empty user id is enough for MyPage to count the member as logged in and stay open.
		member.set_userid("tester");
		page = Robolectric.buildActivity(MyPage.class).setup().get();
		int[] rows = { R.id.MyinfoGroup, R.id.PurchaseGroup, R.id.PurchaseGroup2, R.id.ScrapGroup, R.id.CouponGroup };
		Class<?>[] screens = { Myinfo.class, Purchase.class, Purchase.class, Scrap.class, Coupon.class };
		for (int i = 0; i < rows.length; i++) {
			page.findViewById(rows[i]).performClick();
			Intent screen = started(page);
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			assertEquals(i == 2, screen.getBooleanExtra("copyright", false));
		}
		// Starting a download from a Content screen and running the looper makes the open MyPage
		// finish.
		contentDownload("1001");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void myInfoShowsTheLinesAndItsLinkOpensInTheBrowser() {
		member.set_userid("tester");
		// Fifty points on the server give the second Myinfo line "보유 포인트 : 50P".
		server.givePoints("tester", 50);
		Myinfo info = Robolectric.buildActivity(Myinfo.class).setup().get();
		ListView list = list(info, R.id.lstMyinfo, 3);
		assertEquals("아이디 : tester", ((TextView) row(list, 0).findViewById(R.id.txtItem)).getText().toString());
		// The id line has no action button; the points line has one, which leads to the charge
		// page.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnAction).getVisibility());
		View points = row(list, 1);
		assertEquals("보유 포인트 : 50P", ((TextView) points.findViewById(R.id.txtItem)).getText().toString());
		points.findViewById(R.id.btnAction).performClick();
		// The charge page is started only once the looper runs after the click.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = started(info);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:18080/charge", browser.getDataString());
	}

	@Test
	public void normalPurchasesListTheDownloadsAndDeleteOne() throws Exception {
		launchApp();
		Host.follow(contentDownload("1005"));
		// Waits until the server has logged tester's download and the app has stopped downloading,
		// so the Purchase list below has a finished item.
		Host.idleUntil(() -> !server.logs("tester").isEmpty() && !member.IsDownloading());

		Purchase purchase = Robolectric.buildActivity(Purchase.class).setup().get();
		ListView list = list(purchase, R.id.lstContents, 1);
		// The row title joins the content title and the file name with " - ".
		assertEquals("별빛 코미디 5 - file1005.avi", ((TextView) row(list, 0).findViewById(R.id.txtListTitle)).getText().toString());
		assertOpensItem(purchase, list, 0, "1005");

		purchase.findViewById(R.id.btnDelete).performClick();
		// Pressing delete with no row checked shows only the delete_not_file toast and no
		// confirmation dialog.
		assertEquals(purchase.getString(R.string.delete_not_file), ShadowToast.getTextOfLatestToast());
		((CheckBox) row(list, 0).findViewById(R.id.chkDelete)).setChecked(true);
		purchase.findViewById(R.id.btnDelete).performClick();
		// Confirming the delete removes the row and also clears tester's download log on the
		// server.
		press(DialogInterface.BUTTON_POSITIVE);
		Host.idleUntil(() -> list.getCount() == 0);
		assertTrue(server.logs("tester").isEmpty());
	}

	@Test
	public void copyrightPurchasesShowTheirRemainingCount() {
		server.givePoints("tester", 200);
		Content content = contentDownload("1002");
		answered(content, () -> press(DialogInterface.BUTTON_POSITIVE));

		Purchase purchase = Robolectric.buildActivity(Purchase.class, new Intent().putExtra("copyright", true)).setup().get();
		ListView list = list(purchase, R.id.lstContents, 1);
		assertEquals(View.GONE, purchase.findViewById(R.id.Layout02).getVisibility());
		// Three uses remain right after the purchase.
		assertEquals("잔여횟수 : 3", ((TextView) row(list, 0).findViewById(R.id.txtListOther2)).getText().toString());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.chkDelete).getVisibility());
	}

	@Test
	public void scrapsRefuseAdultItemsToAMinorAndOpenTheRest() {
		// tester is logged in without the adult flag, so row 1, an adult item, is refused with
		// adult_fail while row 0 opens normally.
		member.set_userid("tester");
		Scrap scrap = Robolectric.buildActivity(Scrap.class).setup().get();
		ListView list = list(scrap, R.id.lstContents, 3);
		list.performItemClick(null, 1, 0);
		assertEquals(scrap.getString(R.string.adult_fail), ShadowToast.getTextOfLatestToast());
		assertOpensItem(scrap, list, 0, "1001");
	}

	@Test
	public void couponHistoryListsTheUsesOrSaysThereAreNone() {
		member.set_userid("tester");
		Coupon coupon = Robolectric.buildActivity(Coupon.class).setup().get();
		// With no coupon used yet, Coupon shows only a toast; polling on showedToast covers the
		// delay of the server reply.
		Host.idleUntil(() -> ShadowToast.showedToast("쿠폰 사용 내역이 없습니다."));

		server.giveCoupons("tester", 1);
		// One coupon is given and then used on item 1001, so the reopened Coupon lists exactly one
		// use.
		openItem("1001").findViewById(R.id.btnCoupon).performClick();
		coupon = Robolectric.buildActivity(Coupon.class).setup().get();
		ListView list = list(coupon, R.id.lstContents, 1);
		// Only the end of the row text is checked; the start is not fixed by the test.
		assertTrue(((TextView) row(list, 0).findViewById(R.id.txtListOther2)).getText().toString().endsWith(" | 쿠폰 사용 | 1"));
		assertOpensItem(coupon, list, 0, "1001");
	}
}
