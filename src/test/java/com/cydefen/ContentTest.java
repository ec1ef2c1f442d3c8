package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.ref.File;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContentTest extends AppTest {

	private static String started(android.app.Activity a) {
		// peek leaves the intent queued, unlike getNextStartedActivity, so later checks can still
		// see it.
		Intent next = shadowOf(a).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void itemShowsTheViewAnswer() {
		Content content = openItem("1001");
		assertEquals("바다 액션 1", text(content, R.id.txtTitle));
		// As the asserted values show, txtNickname holds a period and txtPeriod holds the size.
		assertEquals("7일", text(content, R.id.txtNickname));
		assertEquals(" x 3", text(content, R.id.txtGrade));
		assertEquals("30P", text(content, R.id.txtPoint));
		assertEquals("2MB", text(content, R.id.txtPeriod));
		assertEquals(View.GONE, content.findViewById(R.id.imgCopy).getVisibility());
		assertEquals(View.VISIBLE, content.findViewById(R.id.btnCoupon).getVisibility());

		content = openItem("1002");
		assertEquals("평가없음", text(content, R.id.txtGrade));
		assertEquals(View.VISIBLE, content.findViewById(R.id.imgCopy).getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.btnCoupon).getVisibility());
		assertEquals(View.VISIBLE, openItem("1004").findViewById(R.id.imgAdult).getVisibility());

		content = openItem("1003");
		// Item 1003 closes itself with a toast instead of showing.
		assertTrue(content.isFinishing());
		assertEquals(content.getString(R.string.upload_not_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileListTicksUpdateTheTotals() {
		Content content = openItem("1001");
		content.findViewById(R.id.btnFileView).performClick();
		FileListDialog dialog = (FileListDialog) ShadowDialog.getLatestDialog();
		ListView files = (ListView) dialog.findViewById(R.id.lstFiles);
		assertEquals(3, files.getAdapter().getCount());
		// Row 2 is a file the member cannot select, so its checkbox is disabled and unticked.
		CheckBox noRight = (CheckBox) files.getAdapter().getView(2, null, files).findViewById(R.id.chkSelect);
		assertFalse(noRight.isEnabled());
		assertFalse(noRight.isChecked());

		((CheckBox) files.getAdapter().getView(0, null, files).findViewById(R.id.chkSelect)).setChecked(false);
		// After row 0 is unticked, one file remains selected, and both the dialog and the screen
		// show 1MB and 0P. Compared with the full 2MB and 30P, this shows row 0 carried 1MB and
		// the whole 30P.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("선택파일 : 1개 | 용량 : 1MB | 패킷 : 0P", ((TextView) dialog.findViewById(R.id.txtDesc)).getText().toString());
		assertEquals("0P", text(content, R.id.txtPoint));
		assertEquals("1MB", text(content, R.id.txtPeriod));

		// btnSelect toggles the whole selection: the first press clears it to 0MB and 0P, and the
		// second restores 2MB and 30P.
		dialog.findViewById(R.id.btnSelect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0P", text(content, R.id.txtPoint));
		assertEquals("0MB", text(content, R.id.txtPeriod));
		dialog.findViewById(R.id.btnSelect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30P", text(content, R.id.txtPoint));
		assertEquals("2MB", text(content, R.id.txtPeriod));

		// Choosing closes the dialog and shows the download notice toast.
		dialog.findViewById(R.id.btnChoice).performClick();
		assertEquals(content.getString(R.string.download_file_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void downloadSendsAGuestToLoginAndAMemberToTheListWithDecodedFiles() {
		Content content = openItem("1001");
		// A guest is sent to Login, with the intent tagged as type "content".
		content.findViewById(R.id.btnDownload).performClick();
		Intent login = shadowOf(content).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("content", login.getStringExtra("type"));

		member.set_userid("tester");
		content.findViewById(R.id.btnDownload).performClick();
		// A member goes straight to Download, and the files already carry server addresses decoded
		// from the view answer.
		Intent download = shadowOf(content).getNextStartedActivity();
		assertEquals(Download.class.getName(), download.getComponent().getClassName());
		ArrayList<File> files = download.getParcelableArrayListExtra("files");
		// An HTTP entry keeps host and path together in ip, while an FTP entry splits them into
		// host, port and server path.
		assertEquals("http", files.get(0).get_protocol());
		assertEquals("localhost:18080/files", files.get(0).get_ip());
		assertEquals("ftp", files.get(1).get_protocol());
		assertEquals("localhost", files.get(1).get_ip());
		assertEquals("18021", files.get(1).get_port());
		assertEquals("/pub", files.get(1).get_server_path());
		// Content finishes itself and announces the changed download set with the
		// DOWNLOAD_DATASET_UPDATE broadcast.
		assertTrue(content.isFinishing());
		assertTrue(shadowOf(member).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().equals(member.getApp() + "DOWNLOAD_DATASET_UPDATE")));
	}

	@Test
	public void buyingCopyrightFilesTakesPointsOrIsRefused() {
		Content content = contentDownload("1002");
		assertEquals("120P가 차감됩니다. 구매하시겠습니까?", dialogMessage());
		answered(content, () -> press(DialogInterface.BUTTON_POSITIVE));
		// With no points the server refuses the purchase and no screen starts.
		assertEquals("포인트가 부족합니다.", dialogMessage());
		assertNull(started(content));

		// After 200 points are granted, the purchase succeeds and 120 are taken, leaving 80.
		server.givePoints("tester", 200);
		answered(content, () -> content.findViewById(R.id.btnDownload).performClick());
		answered(content, () -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Download.class.getName(), started(content));
		assertEquals(80, server.points("tester"));

		// Reopening a bought item offers a plain download and charges nothing more.
		Content again = openItem("1002");
		answered(again, () -> again.findViewById(R.id.btnDownload).performClick());
		assertEquals("이미 구매한 자료입니다. 다운로드 하시겠습니까?", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Download.class.getName(), started(again));
		assertEquals(80, server.points("tester"));
	}

	@Test
	public void couponIsRefusedWithoutOneAndMarksTheFilesWithOne() {
		member.set_userid("tester");
		Content content = openItem("1001");
		answered(content, () -> content.findViewById(R.id.btnCoupon).performClick());
		// Without a coupon, the press only brings a refusal dialog.
		assertEquals("사용할 수 있는 쿠폰이 없습니다.", dialogMessage());
		assertNull(started(content));

		server.giveCoupons("tester", 1);
		answered(content, () -> content.findViewById(R.id.btnCoupon).performClick());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(content).getNextStartedActivity();
		ArrayList<File> files = download.getParcelableArrayListExtra("files");
		assertEquals("2", files.get(0).get_copyright_idx());
	}
}
