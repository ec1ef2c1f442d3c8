/*
 * Runs real transfers through DownloadService against the server and checks files on disk,
 * database rows, points, logs and screen text. Each test first launches the app so that the
 * download folder exists, then opens an item, presses download and follows on to the Download
 * screen. The service works through the list in the background, and the tests poll Member's shared
 * flags and the database until every saved file is finished and IsDownloading is false. Server
 * helpers grant points, break files and reset them, which drives the paying, refusal, retry and
 * resume paths.
 */
package com.cydefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.ref.File;
import com.cydefen.ref.FileStatusType;
import com.cydefen.stub.Host;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
	/** The app is started from its launcher, which makes the download folder. */
	@Before
	public void launch() {
		launchApp();
	}

	/** Opens the item, presses download and lets the host start the download list it asks for. */
	private Download download(String idx) throws Exception {
		// Host.follow starts the activity that Content asked for and returns it.
		return Host.follow(contentDownload(idx));
	}

	private List<File> saved() {
		// Rows are read back from the database for user tester, the id that contentDownload sets.
		return member.get_dbAdapter().getAll("tester");
	}

	private boolean allFinished() {
		// allMatch is true on an empty list, so callers make sure rows exist before waiting on
		// this.
		return saved().stream().allMatch(File::isDownloadFinish) && !member.IsDownloading();
	}

	private byte[] onDisk(String name) throws Exception {
		// Files land under SD_DOWNLOAD, which is the storage root plus the folder stored in
		// preferences.
		return Files.readAllBytes(new java.io.File(member.SD_DOWNLOAD(), name).toPath());
	}

	@Test
	public void httpAndFtpFilesDownloadWhole() throws Exception {
		// 100 points cover the 30P item, leaving the 70 asserted below.
		server.givePoints("tester", 100);
		Download download = download("1001");
		assertEquals(2, saved().size());
		Host.idleUntil(this::allFinished);
		assertArrayEquals(server.fileBytes("f1001_1.avi"), onDisk("file1001.avi"));
		assertArrayEquals(server.fileBytes("f1001_2.smi"), onDisk("file1001.smi"));
		assertEquals(70, server.points("tester"));
		// The server keeps one log per transferred file.
		assertEquals(2, server.logs("tester").size());
		Host.idleUntil(() -> ((TextView) download.findViewById(R.id.txtDownloadStatus)).getText().toString().equals("총 2 / 2건 전송완료"));
		ListView list = (ListView) download.findViewById(R.id.lstDownload);
		assertEquals("다운로드 완료", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtListSpeed)).getText().toString());
	}

	@Test
	public void aPartialFileResumesFromItsEnd() throws Exception {
		byte[] whole = server.fileBytes("f1005_1.avi");
		// Only the first 1000 bytes are written, so the service resumes from there. The log
		// entry's fourth field records only the rest: for a 5000-byte file it would read 4000.
		Files.write(new java.io.File(member.SD_DOWNLOAD(), "file1005.avi").toPath(), java.util.Arrays.copyOf(whole, 1000));
		download("1005");
		Host.idleUntil(this::allFinished);
		assertArrayEquals(whole, onDisk("file1005.avi"));
		assertEquals(String.valueOf(whole.length - 1000), server.logs("tester").iterator().next()[3]);

		// With not_rewrite set to "0", the 1000 zero bytes are replaced by the whole server file
		// rather than resumed; a resume would have kept the zeros at the front.
		member.setNotReWrite("0");
		Files.write(new java.io.File(member.SD_DOWNLOAD(), "file1009.avi").toPath(), new byte[1000]);
		download("1009");
		Host.idleUntil(this::allFinished);
		assertArrayEquals(server.fileBytes("f1009_1.avi"), onDisk("file1009.avi"));
	}

	@Test
	public void lowStorageStopsTheDownload() throws Exception {
		// Registers very few free blocks for the download folder, so the storage check fails.
		ShadowStatFs.registerStats(member.SD_DOWNLOAD(), 100, 10, 10);
		download("1037");
		Host.idleUntil(() -> ShadowToast.showedToast(member.getString(R.string.storage_fail)) && !member.IsDownloading());
		assertFalse(saved().get(0).isDownloadFinish());
	}

	@Test
	public void aPaidFileIsRefusedWithoutPoints() throws Exception {
		// No points are given, so the paid first file is refused and nothing is logged.
		download("1001");
		Host.idleUntil(() -> ShadowToast.showedToast("포인트가 부족합니다. 충전 후 이용해 주세요.") && !member.IsDownloading());
		assertFalse(saved().get(0).isDownloadFinish());
		assertTrue(server.logs("tester").isEmpty());
	}

	@Test
	public void itemAndOptionsMenusStartOpenAndDelete() throws Exception {
		Download download = download("1001");
		Host.idleUntil(() -> ShadowToast.showedToast("포인트가 부족합니다. 충전 후 이용해 주세요.") && !member.IsDownloading());
		ListView list = (ListView) download.findViewById(R.id.lstDownload);
		// Row 1 is the second file, which is not paid for. Its menu has three entries, and the
		// first one starts that file's download.
		list.performItemClick(null, 1, 0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { "다운로드 시작", "실행", "삭제" }, menu.getItems());
		menu.clickOnItem(0);
		// Only row 1 finishes, because row 0 still lacks points.
		Host.idleUntil(() -> saved().get(1).isDownloadFinish() && !member.IsDownloading());

		// With row 0's file deleted from disk, that row's run entry reports the missing file.
		new java.io.File(member.SD_DOWNLOAD(), "file1001.avi").delete();
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(download.getString(R.string.not_file), dialogMessage());
		// A finished row's menu drops the start entry. Its second entry deletes the row and its
		// file after confirmation.
		list.performItemClick(null, 1, 0);
		menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { "실행", "삭제" }, menu.getItems());
		menu.clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, saved().size());
		assertFalse(new java.io.File(member.SD_DOWNLOAD(), "file1001.smi").exists());

		RoboMenu options = new RoboMenu();
		// While an unfinished row remains, the first item of the options menu is the start action.
		download.onPrepareOptionsMenu(options);
		assertEquals(download.getString(R.string.download_start), options.getItem(0).getTitle().toString());
		server.givePoints("tester", 30);
		// Menu item id 2 starts the remaining download, which the 30 points just granted now
		// cover.
		shadowOf(download).clickMenuItem(2);
		Host.idleUntil(this::allFinished);
		assertArrayEquals(server.fileBytes("f1001_1.avi"), onDisk("file1001.avi"));
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Opening a finished video goes through DownloadFileProvider: the intent holds a content
		// URI with read permission granted, and the URI is readable through the resolver.
		Intent open = shadowOf(download).getNextStartedActivity();
		assertEquals("video/*", open.getType());
		assertEquals("content", open.getData().getScheme());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = member.getContentResolver().openInputStream(open.getData())) {
			assertArrayEquals(server.fileBytes("f1001_1.avi"), in.readAllBytes());
		}
	}

	@Test
	public void aFailureAsksToRetryAndOkTriesAgain() throws Exception {
		// The broken file makes the first attempt fail and show the retry question. After the
		// reset, pressing OK runs the download again to completion.
		server.breakFile("f1005_1.avi");
		Download download = download("1005");
		Host.idleUntil(() -> download.getString(R.string.network_connect_fail_confirm).equals(dialogMessage()));
		server.reset();
		press(DialogInterface.BUTTON_POSITIVE);
		Host.idleUntil(this::allFinished);
		assertArrayEquals(server.fileBytes("f1005_1.avi"), onDisk("file1005.avi"));
	}

	/** Adds an item's files to the list as its Download screen does, and leaves that screen. */
	private void listWithTheScreenGone(String idx) {
		// The intent that Content queued is handed to Download, which is destroyed right after
		// create.
		Robolectric.buildActivity(Download.class, shadowOf(contentDownload(idx)).getNextStartedActivity()).create().destroy();
	}

	@Test
	public void aFailedFileIsReportedUnderItsOwnNameWhenTheNextStarts() throws Exception {
		server.givePoints("tester", 100);
		server.breakFile("f1001_1.avi");
		listWithTheScreenGone("1001");
		// Starts the service at position 0 directly through the binder, with no screen showing.
		member.get_binder().start(0);
		Host.idleUntil(() -> saved().get(1).isDownloadFinish() && !member.IsDownloading());
		// Both names appear in the logs, so the broken file's log carried its own name rather than
		// the next file's.
		assertEquals(java.util.Set.of("file1001.avi", "file1001.smi"),
				server.logs("tester").stream().map(log -> log[2]).collect(java.util.stream.Collectors.toSet()));
	}

	@Test
	public void anIdWithAnUnderscoreKeepsItsFilesAndFindsThemByIdx() throws Exception {
		// An underscore in the id must not break how rows are stored and found again.
		member.set_userid("test_er");
		Content content = openItem("1005");
		answered(content, () -> content.findViewById(R.id.btnDownload).performClick());
		Host.follow(content);
		Host.idleUntil(() -> member.get_files().get(0).isDownloadFinish() && !member.IsDownloading());
		Download again = Robolectric.buildActivity(Download.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.lstDownload);
		// The reopened list holds the row under idx 10051, and the database returns the same file
		// name for that idx and user.
		assertEquals(10051, ((File) list.getAdapter().getItem(0)).get_idx());
		assertEquals("file1005.avi", member.get_dbAdapter().get(10051, "test_er").get_name());
	}

	@Test
	public void withTheScreenGoneANotificationShowsProgressAndLogoutStops() throws Exception {
		ActivityController<Download> download = Robolectric.buildActivity(Download.class,
				shadowOf(contentDownload("1037")).getNextStartedActivity()).setup();
		// Waits until the progress loop is running and the first file is actually transferring.
		Host.idleUntil(() -> member.isDownloadProgressRunning() && member.get_files().get(0).get_statusType() == FileStatusType.Downloading);
		shadowOf(Looper.getMainLooper()).idle();
		// Tearing the screen down leaves the service running, and a notification with the
		// download_notify layout takes over showing progress.
		download.pause().stop().destroy();
		NotificationManager notifications = (NotificationManager) member.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.idleUntil(() -> shadowOf(notifications).getNotification(0).contentView != null);
		assertEquals(R.layout.download_notify, shadowOf(notifications).getNotification(0).contentView.getLayoutId());

		// The DOWNLOAD_STOP broadcast reaches Member's receiver, which stops the service's run;
		// the unfinished file stays unfinished.
		member.sendBroadcast(new Intent(member.getApp() + "DOWNLOAD_STOP"));
		Host.idleUntil(() -> !member.IsDownloading());
		assertTrue(ShadowToast.showedToast(member.getString(R.string.download_stop_msg)));
		assertFalse(saved().get(0).isDownloadFinish());
	}

	@Test
	public void editModeMovesAndDeletesRows() throws Exception {
		server.givePoints("tester", 100);
		download("1001");
		Host.idleUntil(this::allFinished);
		// A fresh Download screen lists the two finished rows.
		Download download = Robolectric.buildActivity(Download.class).setup().get();
		ListView list = (ListView) download.findViewById(R.id.lstDownload);
		assertEquals(2, list.getAdapter().getCount());

		download.findViewById(R.id.btnModify).performClick();
		// Pressing delete with nothing ticked only shows a warning toast.
		download.findViewById(R.id.btnDelete).performClick();
		assertEquals(download.getString(R.string.delete_not_file), ShadowToast.getTextOfLatestToast());
		// Moving row 0 down swaps the order both in the database and in the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnListDown).performClick();
		assertEquals("file1001.smi", saved().get(0).get_name());
		assertEquals("file1001.smi", ((File) list.getAdapter().getItem(0)).get_name());

		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chkEdit)).setChecked(true);
		// Deleting the ticked first row removes its record and its file and requests a media scan
		// of the storage root.
		download.findViewById(R.id.btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, saved().size());
		assertEquals("file1001.avi", saved().get(0).get_name());
		assertFalse(new java.io.File(member.SD_DOWNLOAD(), "file1001.smi").exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getPath()));
		// The adapter count drops only after the main looper runs the posted refresh.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());

		// The reset means the next check sees only the scan requested by the per-row delete.
		ShadowMediaScannerConnection.reset();
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnListDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved().isEmpty());
		assertFalse(new java.io.File(member.SD_DOWNLOAD(), "file1001.avi").exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getPath()));
	}
}
