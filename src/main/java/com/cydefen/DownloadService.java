/*
 * Downloads the application's queued files one at a time on a worker thread and reports each
 * transfer to a server before and after it. Bound clients drive it through the IDownloadService
 * stub, whose start calls start(): that checks the network, skips finished files and runs
 * executeDownload on a new thread. The thread asks canDownload for clearance, appends the stream
 * to the local file, calls endDownload, then hands over to succDownload or failDownload, which may
 * advance the index and call start() again, chaining down the list. Downloading and poller flags
 * kept on the Member application object, plus this service's size fields, are shared by the
 * worker, the progress poller and binder calls. Status changes go out as broadcasts whose action
 * starts with Member.getApp(), and Wi-Fi and wake locks are held from onCreate to onDestroy.
 */
package com.cydefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cydefen.ref.DownloadProgress;
import com.cydefen.ref.DownloadStatus;
import com.cydefen.ref.File;
import com.cydefen.ref.FileStatusType;
import com.cydefen.ref.Member;
import com.cydefen.ref.NetworkConnectType;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.jdom.Element;

public class DownloadService extends Service {
	private static final String Tag = "DownloadService";
	/**
	 * Position in _member.get_files() of the file being, or about to be, downloaded; set by the
	 * stub, advanced by start, succDownload and failDownload, and clamped by start() when it runs
	 * past the end.
	 */
	private int _downloadIndex;
	/**
	 * Bytes of the current file on disk and its real size; both feed the notification and the
	 * DownloadStatus and DownloadProgress values.
	 */
	private long _downloadSize;
	private long _downloadMaxSize;
	/**
	 * Recomputed on every getDownloadStatus call from finished files only; getDownloadProgress
	 * reuses the last values.
	 */
	private long _downloadTotalSize;
	private long _downloadTotalMaxSize;
	private int _finishCount;
	/**
	 * Last message from canDownload or endDownload; handler case 3 shows it.
	 */
	private String _downloadMessage;
	/**
	 * Fourth slash-separated field of canDownload's reply, passed to endDownload as fixmode;
	 * cleared before each download.
	 */
	private String _payMethod;

	private Member _member;
	/**
	 * Activity mode announces progress by broadcast; Notify mode runs DownloadProgressPoller to
	 * update notification 0.
	 */
	private DisplayType _displayType;
	private XmlURL _xmlURL;

	/**
	 * Milliseconds the read loop waits with no bytes available before it treats the stream as
	 * stalled.
	 */
	private final long DownloadTimeout = 5000;

	private WifiManager.WifiLock _wifiLock = null;
	private PowerManager.WakeLock _powerLock = null;

	private NotificationManager _notificationManager = null;
	private Notification _notificationProgress;
	private Notification _notificationFinish;
	/**
	 * Keeps the poller loop alive; changeProgress(true) and onDestroy clear it to end the loop.
	 */
	private boolean _isRunDownloadProgress = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(Tag, "DownloadService onBind !!");

		// Every client gets the same stub, so all of them act on this one service's state.
		return _downloadStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Tag, "DownloadService onCreate !!");

		// Casting assumes the application class is Member; it holds the file list and the flags
		// shared with the worker thread.
		_member = (Member) getApplication();
		// Locks taken here are released only in onDestroy.
		lockwifi();

		_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posts the idle ongoing notification under id 0 before any download starts.
		initNotification();

		_downloadIndex = 0;
		_downloadSize = 0;
		_downloadMaxSize = 0;

		_downloadTotalSize = 0;
		_downloadTotalMaxSize = 0;
		_finishCount = 0;

		_displayType = DisplayType.Activity;
		_xmlURL = new XmlURL(this);

		_downloadMessage = "";
		_payMethod = "";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(Tag, "DownloadService onDestroy!!");

		try {
			// Clearing the flag makes a running poller leave its loop on its next check.
			_isRunDownloadProgress = false;

			// stop() only clears the shared flag; the worker sees it before its next read and
			// exits its loop.
			if (_member.IsDownloading()) {
				stop();
			}

			if (_powerLock != null) {
				_powerLock.release();
				_powerLock = null;
			}

			if (_wifiLock != null) {
				_wifiLock.release();
				_wifiLock = null;
			}

			// Removes both the progress notification (id 0) and the finish notification (id 1).
			_notificationManager.cancelAll();
			_notificationManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the service; worker
	 * and binder threads send it a code and it shows the toast there. Codes: 0 low storage, 1 no
	 * network, 2 mobile network not allowed, 3 server message, 4 stopped, 5 started, 6 server
	 * connect failure.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getResources().getText(R.string.storage_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(),
						getResources().getText(R.string.network_connect_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getResources().getText(R.string.network_use_3g),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// _downloadMessage is read when the message is handled, not when it was sent, so a
				// newer reply may already have replaced it.
				Toast.makeText(getApplicationContext(), _downloadMessage,
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(),
						getResources().getText(R.string.download_stop_msg),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(DownloadService.this,
						getResources().getText(R.string.download_start_msg),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(DownloadService.this,
						getResources().getText(R.string.server_connect_fail),
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Transfers the file at _downloadIndex; each run is started on its own thread by start().
	 */
	Runnable executeDownload = new Runnable() {
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			long start_local_file_size = 0;
			java.io.File fSave = null;
			String insert_id = "";
			File file = null;

			try {
				_member.setDownloading(true);
				
				// Kept in a local so the finally block closes this file's FTP connection even if
				// the index changes meanwhile.
				file = _member.get_files().get(_downloadIndex);
				_member.get_files().get(_downloadIndex).setDownloading(true);
				_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.Connecting);
				// Zeroed so progress readers see no figures from the previous file while
				// connecting.
				_downloadSize = 0;
				_downloadMaxSize = 0;
				setDownloadStatus();
				
				fSave = new java.io.File(_member.get_files().get(_downloadIndex).get_download_path(), _member.get_files().get(_downloadIndex).get_name());

				Log.i(Tag, "Download Path : " + _member.get_files().get(_downloadIndex).get_download_path() + "/" + _member.get_files().get(_downloadIndex).get_name());
				
				// An existing file is kept and appended to, resuming the download, unless
				// getNotReWrite() is "0", which truncates it by delete and recreate. With 400
				// bytes on disk and any other setting, start_local_file_size is 400.
				if (!fSave.exists())
				{
					fSave.createNewFile();
				}
				else
				{
					if (_member.getNotReWrite().equals("0"))
					{
						fSave.delete();
						fSave.createNewFile();
					}
				}
				// Size before this attempt; endDownload reports the bytes written as the end size
				// minus this.
				start_local_file_size = fSave.length();
				_payMethod = "";

				// failDownload clears the connected flag, so a retry after a failure reuses the
				// stored insert_id; any other run gets a new one from the clock.
				if (_member.get_files().get(_downloadIndex).isConnected())
				{
					insert_id = String.valueOf(System.currentTimeMillis());
					_member.get_files().get(_downloadIndex).set_insert_id(insert_id);
				}
				else
				{
					insert_id = _member.get_files().get(_downloadIndex).get_insert_id();
				}
				_member.get_files().get(_downloadIndex).setConnected(true);

				if (canDownload(_member.get_files().get(_downloadIndex), fSave.length(), insert_id))
				{
					is = _member.get_files().get(_downloadIndex).getFileInputStream(fSave);
			        				        
					// Progress starts at the bytes already on disk, so a resumed file begins at
					// its partial percentage.
					_downloadSize = fSave.length();
					_downloadMaxSize = _member.get_files().get(_downloadIndex).get_real_size();

					// In activity mode one broadcast lets the activity take over progress display;
					// otherwise startDownloadProgress runs the poller, and if an earlier poller
					// never finishes it clears the downloading flag, ending this loop at its first
					// check.
					if (_displayType  == DisplayType.Activity)
					{
						Intent intent = new Intent(_member.getApp() + "DOWNLOAD_PROGRESS");
						sendBroadcast(intent);
					}
					else
					{
						startDownloadProgress();
					}

			        // Append mode puts the new bytes after those kept for resuming.
			        fos = new FileOutputStream(fSave, true);

			        int size = 0;
				    byte[] buf = new byte[65535];

			        boolean isStreamTimeOut = false;
			        long time_out = 0;
			        boolean mIsStart = true;
			        
			        // Ends when read returns -1, when the downloading flag is cleared, or when the
			        // stream stalls.
			        while(size != -1)
			        {
			        	// stop() and the poller's low-storage check clear this flag; the file goes
			        	// back to StandBy, endDownload below still reports the partial bytes, and
			        	// succDownload is skipped.
			        	if (_member.IsDownloading() == false)
			        	{
			        		_member.get_files().get(_downloadIndex).setDownloading(false);
			        		_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.StandBy);
			        		setDownloadStatus();
				        	
				        	break;
			        	}
			        	
		        		// The deadline is reset on each pass, so the timeout measures idle time
		        		// before each read rather than total time.
		        		time_out = System.currentTimeMillis() + DownloadTimeout;
		        		
			        	// Spins while nothing is buffered and the file is still short of its real
			        	// size; once the file reaches that size it goes on to read, which returns
			        	// -1 at the end of the stream.
			        	while (is.available() == 0 && _member.get_files().get(_downloadIndex).get_real_size() > fSave.length())
			        	{
				        	if (System.currentTimeMillis() > time_out)
				        	{
				        		Log.i(Tag, "Input Stream TimeOut~~~          " + String.valueOf(size));
				        		isStreamTimeOut = true;
					        	break;
				        	}
			        	}
			        	
			        	if (isStreamTimeOut)
			        	{
			        		Log.i(Tag, "Stream Read While Break ~~~");			        		
		        			break;
			        	}

			        	// Status moves from Connecting to Downloading once, when the first data is
			        	// available.
			        	if (mIsStart)
			        	{
			        		mIsStart = false;
				        	_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.Downloading);
				        	setDownloadStatus();
			        	}

			        	Thread.sleep(10);

						size = is.read(buf);

						// The -1 from end of stream is not written; the loop condition then ends
						// the loop.
						if (size > -1) {
							fos.write(buf, 0, size);

							_downloadSize += size;
						}
					}
			        
			        Log.i(Tag, "Stream TimeOut : " + String.valueOf(isStreamTimeOut));

			        // A stall reports the partial transfer first, then marks the file failed and
			        // may move to the next one.
			        if (isStreamTimeOut)
			        {
			        	try {
			        		endDownload(_member.get_files().get(_downloadIndex), start_local_file_size, fSave.length(), _payMethod, insert_id);
			        	} catch (Exception e) {
			        		e.printStackTrace();
			        	}

			        	failDownload();

			        	return;
			        }
			        else
			        {
				        // Closed here on normal end; the finally block closes them again.
				        is.close();
				        fos.close();
				        
						_member.get_files().get(_downloadIndex).ftpClose();
			        }
				}
				else
				{
					// A refused download writes nothing, so no end report is sent; return skips
					// the report below while finally still closes what is open.
					_member.get_files().get(_downloadIndex).setDownloading(false);
					_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.StandBy);
					
					stop();
					
					setDownloadStatus();
					
					return;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();

				// Reported before failDownload, which may move on to the next file.
				endDownload(_member.get_files().get(_downloadIndex), start_local_file_size, fSave.length(), _payMethod, insert_id);

				failDownload();

				return;
			} catch (Exception e) {
				e.printStackTrace();

				// Reported before failDownload, which may move on to the next file.
				endDownload(_member.get_files().get(_downloadIndex), start_local_file_size, fSave.length(), _payMethod, insert_id);

				failDownload();

				return;
			} finally {
				// Every way out closes the streams and the FTP connection; the normal path has
				// closed them already.
				try {
					if (is != null) is.close();
					if (fos != null) fos.close();
					if (file != null) file.ftpClose();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reached after a complete read or a user or low-storage stop; reports the bytes
			// written by this attempt.
			try {
				endDownload(_member.get_files().get(_downloadIndex), start_local_file_size, fSave.length(), _payMethod, insert_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// False after a stop, so the file stays unfinished and the index stays where it is.
			if (_member.IsDownloading())
			{
				succDownload();
			}
		}
	};

	private void stop() {
		// Does nothing when idle; otherwise the worker notices the cleared flag on its next pass.
		if (_member.IsDownloading())
		{
			Log.i(Tag, "Download Stop!!!");
			
			handler.sendEmptyMessage(4);
		
			_member.setDownloading(false);
		}
	}
	
	/**
	 * Synchronized and reentrant, so the recursive calls below and calls from the worker and
	 * binder threads run one at a time. It first waits for any progress poller to finish, which
	 * happens within about a second of the downloading flag clearing.
	 */
	public synchronized void start() {
		while(_member.isDownloadProgressRunning())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		
		Log.i(Tag, "Download Start!!!");
		
		// An empty list starts nothing.
		if (_member.get_files().size() != 0) {
			if (_member.IsDownloading() == false)
			{
				// With 3 files and an index of 5, the index becomes 2.
				if (_downloadIndex > _member.get_files().size() - 1)
				{
					_downloadIndex = _member.get_files().size() - 1;
				}			
				
				// No network shows toast 1, and mobile data with getUser3G() "0" shows toast 2;
				// neither starts a download.
				if (_member.getNetworkConnectType(DownloadService.this).equals(NetworkConnectType.NONE)) {
					handler.sendEmptyMessage(1);
				} else if (_member.getNetworkConnectType(DownloadService.this).equals(NetworkConnectType.MOBILE)
						&& _member.getUser3G().equals("0")) {
					handler.sendEmptyMessage(2);
				} else {
					// Finished files are skipped by recursion. With files 0 and 1 finished and
					// index 0, the calls move to index 2 and download it; if the last file is
					// finished nothing starts.
					if (_member.get_files().get(_downloadIndex).isDownloadFinish())
					{
						if (_downloadIndex < _member.get_files().size() - 1)
						{
							_downloadIndex++;
							start();
						}
					}
					else
					{
						Log.i(Tag, "Download Index : " + String.valueOf(_downloadIndex));

						// Set here as well as in the thread, so a second start before the thread
						// runs sees the download and starts no other.
						_member.setDownloading(true);
						Thread thread = new Thread(executeDownload);
						thread.start();
					}
				}
			}
		}
	}

	private boolean canDownload(File file, long local_file_size, String insert_id) {
		try {
			boolean isSuccess = true;
			
			if (!file.get_copyright_idx().equals("0"))
			{
				isSuccess = true;
			}
			else
			{
				// _xmlURL is shared with endDownload, so the endpoint and parameters are reset
				// before each request.
				_xmlURL.setXmlURL(XmlURLType.DOWNLOAD_CHECK);

				_xmlURL.removeXmlURLParamAll();

				Log.i(Tag, "Download start : [" + file.get_name() + "]      insert_id : " + insert_id);
				Log.i(Tag, "Download start : donwsize [" + String.valueOf((file.get_real_size() - local_file_size)) + "]");

				_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
				// Remaining bytes: a real size of 1000 with 400 on disk sends DOWNSIZE 600 and
				// STARTSIZE 400.
				_xmlURL.addXmlURLParam(XmlURLParamType.DOWNSIZE,
						String.valueOf((file.get_real_size() - local_file_size)));
				_xmlURL.addXmlURLParam(XmlURLParamType.FILEINFO, String
						.format("0-%s-%s-0", file.get_parent_idx(), String.valueOf(file.get_idx())));
				_xmlURL.addXmlURLParam(XmlURLParamType.STARTSIZE, String.valueOf(local_file_size));
				_xmlURL.addXmlURLParam(XmlURLParamType.FILENAME, file.get_save_name());
				_xmlURL.addXmlURLParam(XmlURLParamType.BOARDNO,
						String.format("3-%d-1", file.get_parent_idx()));
				_xmlURL.addXmlURLParam(XmlURLParamType.INSERT_ID, insert_id);

				Element root = _xmlURL.getRootElement();

				String result = root.getChildText("code");

				_downloadMessage = root.getChildText("message").trim();

				if (!result.equals("1")) {
					isSuccess = false;

					handler.sendEmptyMessage(3);
				}
				else
				{
					// A message such as "a/b/c/d" splits into four parts and sets _payMethod to
					// "d"; any other count leaves it empty.
					String[] result_info = _downloadMessage.split("\\/");

					if (result_info.length == 4)
					{
						_payMethod = result_info[3].trim();
					}
					else
					{
						_payMethod = "";
					}
				}
			}

			return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private boolean endDownload(File file, long start_local_file_size, long end_local_file_size, String fixmode,
			String insert_id) {
		try {
			boolean isSuccess = true;
			
			if (file.get_copyright_idx().equals("1"))
			{
				_xmlURL.setXmlURL(XmlURLType.DOWNLOAD_END_COPYRIGHT);
			}
			else if (file.get_copyright_idx().equals("2"))
			{
				_xmlURL.setXmlURL(XmlURLType.DOWNLOAD_END_COUPON);
			}
			else
			{
				_xmlURL.setXmlURL(XmlURLType.DOWNLOAD_END);
			}

			_xmlURL.removeXmlURLParamAll();

			Log.i(Tag, "Download end : [" + file.get_name() + "]      insert_id : " + insert_id);
			Log.i(Tag, "Download end : donwsize [" + String.valueOf((end_local_file_size - start_local_file_size)) + "]   do_downloadsize [" + String.valueOf((file.get_real_size() - start_local_file_size)) + "]");
			
			Log.i(Tag, "Download end : copyright [" + _member.get_files().get(_downloadIndex).get_copyright_idx() + "]");
			
			_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
			// With start 400, end 700 and real size 1000, DOWNSIZE is 300 (written this attempt)
			// and DO_DOWSIZE is 600 (due when the attempt began).
			_xmlURL.addXmlURLParam(XmlURLParamType.DOWNSIZE,
					String.valueOf((end_local_file_size - start_local_file_size)));
			_xmlURL.addXmlURLParam(XmlURLParamType.FILEINFO, String
					.format("0-%s-%s-0", file.get_parent_idx(), String.valueOf(file.get_idx())));
			_xmlURL.addXmlURLParam(XmlURLParamType.START_SIZE, String.valueOf(start_local_file_size));
			_xmlURL.addXmlURLParam(XmlURLParamType.END_SIZE, String.valueOf(end_local_file_size));
			_xmlURL.addXmlURLParam(XmlURLParamType.SPEED, "10");
			_xmlURL.addXmlURLParam(XmlURLParamType.FIXMODE, fixmode);
			// URL-encodes the display name here, while canDownload sends get_save_name unencoded.
			_xmlURL.addXmlURLParam(XmlURLParamType.FILENAME, URLEncoder.encode(file.get_name()));
			_xmlURL.addXmlURLParam(XmlURLParamType.DO_DOWSIZE,
					String.valueOf((file.get_real_size() - start_local_file_size)));
			_xmlURL.addXmlURLParam(XmlURLParamType.IP, _member.getLocalIpAddress());
			_xmlURL.addXmlURLParam(XmlURLParamType.BOARDNO,
					String.format("3-%d-1", file.get_parent_idx()));
			_xmlURL.addXmlURLParam(XmlURLParamType.INSERT_ID, insert_id);

			Element root = _xmlURL.getRootElement();

			String result = root.getChildText("code");

			_downloadMessage = root.getChildText("message");

			if (!result.equals("1")) {
				isSuccess = false;
			}

			return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
    }

	/**
	 * Waits up to 5 × 500 ms = 2.5 s for an earlier poller to finish; interrupted sleeps do not
	 * count. If it is still running after five sleeps the downloading flag is cleared, which stops
	 * the current download; otherwise a new poller thread starts.
	 */
	private void startDownloadProgress() {
		int count = 0;
		
		while (_member.isDownloadProgressRunning() && count != 5)
		{
			try {
				Thread.sleep(500);
				
				count++;
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}

		if (count == 5)
		{
			_member.setDownloading(false);
		}
		else
		{
			Thread thread = new Thread(DownloadProgressPoller);
			thread.start();
		}
	}

	/**
	 * Keeps the DownloadProgressRunning flag set for as long as it runs, which start() and
	 * startDownloadProgress wait on. Each second it refreshes the notification, and it stops the
	 * download once free space falls below 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	Runnable DownloadProgressPoller = new Runnable() {
		public void run() {
			Log.i(Tag, "Download Progress Start !!");

			try {
				_member.setDownloadProgressRunning(true);
				_isRunDownloadProgress = true;

				while (_member.IsDownloading() && _isRunDownloadProgress) {
					// Free space is measured on the SD_DOWNLOAD path; toast 0 explains the stop.
					if (getSDCardDataSize() < 5 * 1024 * 1024) {
						handler.sendEmptyMessage(0);

						_member.setDownloading(false);
						break;
					} else {
						setDownloadProgress();
					}

					Thread.sleep(1000);
				}

				_member.setDownloadProgressRunning(false);
				_isRunDownloadProgress = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.i(Tag, "Download Progress Stop !!");
		}
	};

	/**
	 * Marks the file failed and clears both downloading flags. After the fail count is
	 * incremented, activity mode with a count of at most 3 asks the activity to confirm a retry
	 * and keeps the index; otherwise it moves on to the next file if one remains. A fourth failure
	 * (count 4) therefore skips ahead even in activity mode.
	 */
	private void failDownload() {

		Log.i(Tag, "File Download Fail!!");

		// A cleared connected flag makes the next attempt reuse this file's insert_id.
		_member.get_files().get(_downloadIndex).setConnected(false);

		_member.setDownloading(false);
		_member.setFailDownload(true);
		_member.get_files().get(_downloadIndex).setDownloading(false);
		_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.Fail);
		_member.get_files().get(_downloadIndex).add_fail_count();

		setDownloadStatus();

		if (_displayType == DisplayType.Activity && _member.get_files().get(_downloadIndex).get_fail_count() <= 3) {
			Intent intent = new Intent(_member.getApp() + "DOWNLOAD_RETRY_CONFIRM");
			sendBroadcast(intent);
		}
		else
		{
			if (_downloadIndex < _member.get_files().size() - 1)
			{
				_downloadIndex++;
				start();
			}
		}
	}

	/**
	 * Runs the media scan, marks the file finished, records state 2 in the database under the key
	 * userid_idx, posts the finish notification, then starts the next file if one remains.
	 */
	private void succDownload() {

		Log.i(Tag, "File Download Succ!!");

		setMediaScanning();
		
		_member.setDownloading(false);
		_member.get_files().get(_downloadIndex).setDownloading(false);
		_member.get_files().get(_downloadIndex).setDownloadFinish(true);
		_member.get_files().get(_downloadIndex).set_statusType(FileStatusType.Finish);

		// Key is the user id and file idx joined by an underscore, for example "u_7" for user "u"
		// and idx 7.
		_member.get_dbAdapter().updateDownloding(_member.get_userid() + "_" + _member.get_files().get(_downloadIndex).get_idx(), 2, _member.get_userid());

		setDownloadFinishNotify(_member.get_files().get(_downloadIndex).get_name(), getFileSizeView(_member.get_files().get(_downloadIndex).get_real_size()));
		setDownloadStatus();
		
		if (_downloadIndex < _member.get_files().size() - 1)
		{
			_downloadIndex++;
			start();
		}
	}

	/**
	 * Runs on binder threads, so its calls can overlap with the worker thread and the poller.
	 */
	private IDownloadService.Stub _downloadStub = new IDownloadService.Stub() {

		@Override
		public void start(int downloadIndex) throws RemoteException {
			// A negative index keeps the current one.
			if (downloadIndex > -1)
			{
				_downloadIndex = downloadIndex;
			}

			handler.sendEmptyMessage(5);			
			// May block here while start() waits for a running poller.
			DownloadService.this.start();
		}

		@Override
		public void stop() throws RemoteException {
			DownloadService.this.stop();
		}

		@Override
		public DownloadStatus getDownloadStatus() throws RemoteException {
			// Only finished files count toward the total; the file in progress is added through
			// _downloadSize. With files of 100 and 300 bytes, the first finished and 50 bytes of
			// the second written, progress is 150 of 400 bytes.
			_downloadTotalSize = 0;
			_downloadTotalMaxSize = 0;
			_finishCount = 0;

			for (File file : _member.get_files()) {
				_downloadTotalMaxSize += file.get_real_size();

				if (file.isDownloadFinish()) {
					_downloadTotalSize += file.get_real_size();
					_finishCount++;
				}
			}

			// When every file is finished, zeroing _downloadSize keeps the last file from being
			// counted twice.
			if (_downloadTotalSize == _downloadTotalMaxSize)
			{
				_downloadSize = 0;
			}

			Log.i(Tag, "setDownloadStatus : " + String.valueOf(_downloadTotalSize));

			// Also refreshes notification 0: the file name and size while downloading, the idle
			// text otherwise.
			if (_member.IsDownloading())
			{
				setDownloadNotify(_member.get_files().get(_downloadIndex).get_name(), "(" + getFileSizeView(_member.get_files().get(_downloadIndex).get_real_size()) + ")");
			}
			else
			{
				initNotification();
			}

			// 현재 파일 사이즈 , 파일전체 사이즈 , 전체 진행 사이즈 , 전체 파일 사이즈 , 전체 진행/전체 사이즈 (KB) , 현재 파일 진행/전체 사이즈 , 완료 파일 수 , 전체 파일 수
			return new DownloadStatus(getFileSizeView(_downloadSize),
					getFileSizeView(_downloadMaxSize), getFileSizeView(_downloadTotalSize + _downloadSize),
					getFileSizeView(_downloadTotalMaxSize), (_downloadTotalSize + _downloadSize) / 1024, _downloadTotalMaxSize / 1024, _downloadSize, _downloadMaxSize, _finishCount, _member.get_files().size());
		}

		@Override
		public DownloadProgress getDownloadProgress()
				throws RemoteException {
			// Returns the totals from the last getDownloadStatus call together with the live
			// current-file sizes.
			if (_member.get_files() == null)
			{
				_downloadSize = 0;
				_downloadMaxSize = 0;				
			}

			// 현재 파일 사이즈 , 파일전체 사이즈 , 전체 진행 사이즈 , 전체 파일 사이즈 , 전체 진행/전체 사이즈 (KB) , 현재 파일 진행/전체 사이즈
			return new DownloadProgress(getFileSizeView(_downloadSize),
					getFileSizeView(_downloadMaxSize), getFileSizeView(_downloadTotalSize + _downloadSize),
					getFileSizeView(_downloadTotalMaxSize), (_downloadTotalSize + _downloadSize) / 1024, _downloadTotalMaxSize / 1024, _downloadSize, _downloadMaxSize);
		}

		@Override
		public void changeProgress(boolean isActivity) throws RemoteException {

			// true ends the poller through its flag and returns to broadcasts; false switches to
			// the notification and starts a poller, blocking up to 2.5 s.
			if (isActivity) {
				_isRunDownloadProgress = false;
				_displayType = DisplayType.Activity;
			} else {
				_displayType = DisplayType.Notify;
				startDownloadProgress();
			}
		}

		@Override
		public void setDownloadIndex(int index) throws RemoteException {

			// start() clamps values past the end of the list.
			_downloadIndex = index;
		}
	};

	private void setDownloadStatus()
	{
		// The broadcast carries no extras; receivers call the stub to read the figures.
		Intent intent = new Intent(_member.getApp() + "DOWNLOAD_STATUS");
		sendBroadcast(intent);
	}
	
	private void setDownloadProgress() {
		if (_member.get_files() == null)
		{
			_downloadSize = 0;
			_downloadMaxSize = 0;				
		}

		// Reuses id 0, so it replaces the idle or download notification instead of adding one.
		_notificationProgress = new Notification(R.drawable.icon_notify, "", System.currentTimeMillis());
		_notificationProgress.flags = Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent(this, Download.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		_notificationProgress.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_notify);
		_notificationProgress.contentIntent = pIntent;

		_notificationProgress.contentView.setTextViewText(R.id.txtNotifyName, _member.get_files().get(_downloadIndex).get_name());
		_notificationProgress.contentView.setTextViewText(R.id.txtNotifyFileSize, getFileSizeView(_downloadSize) + " / " + getFileSizeView(_downloadMaxSize));
		// 512,000 of 1,024,000 bytes shows "(50%)".
		_notificationProgress.contentView.setTextViewText(R.id.txtNotifyFilePercent,
				"(" + String.valueOf(Math.round((double) _downloadSize / (double) _downloadMaxSize * 100)) + "%)");
		// Sizes are divided by 1000 so the bar's int range holds large files; 3,000,000,000 bytes
		// becomes a maximum of 3,000,000.
		_notificationProgress.contentView.setProgressBar(R.id.prgNotifyDownload, (int) (_downloadMaxSize / 1000),
				(_downloadSize > 0 ? (int) (_downloadSize / 1000) : 0), false);

		_notificationManager.notify(0, _notificationProgress);
	}

	/**
	 * Posts the standard ongoing layout under id 0, with the second argument appended to the
	 * title.
	 */
	private void setDownloadNotify(String title, String percent) {
		if (_notificationManager != null) {

			_notificationProgress = new Notification(R.drawable.icon_notify, "", System.currentTimeMillis());
			_notificationProgress.flags = Notification.FLAG_ONGOING_EVENT;

			Intent intent = new Intent(this, Download.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

			_notificationProgress.setLatestEventInfo(this, getResources().getText(R.string.notify_download_title),
					title.concat(percent), pIntent);

			_notificationManager.notify(0, _notificationProgress);
		}
	}

	/**
	 * Id 1 keeps the finish notice beside notification 0, and FLAG_AUTO_CANCEL removes it when
	 * tapped.
	 */
	private void setDownloadFinishNotify(String title, String percent) {
		if (_notificationManager != null) {

			_notificationFinish = new Notification(R.drawable.icon_notify,
					getResources().getText(R.string.notify_download_finish), System.currentTimeMillis());

			_notificationFinish.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(this, Download.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

			_notificationFinish.setLatestEventInfo(this, getResources().getText(R.string.notify_download_finish2),
					title.concat(" (" + percent + ")"), pIntent);

			_notificationManager.notify(1, _notificationFinish);
		}
	}

	/**
	 * Picks the largest unit below which the value is under 1. The KB tier uses whole kilobytes
	 * from integer division, so 1536 bytes shows "1.0KB", while higher tiers keep fractions, so
	 * 1,572,864 bytes shows "1.5MB"; under 1024 bytes, 500 shows "500Bytes".
	 */
	private String getFileSizeView(long totalSize) {
		String result_str = "";
		long file_size_kb = totalSize / 1024;

		if (file_size_kb < 1) {
			result_str = Long.toString(totalSize).concat("Bytes");
		} else if (totalSize / Math.pow(1024, 2) < 1) {
			result_str = String.valueOf(round(file_size_kb, 2)).concat("KB");
		} else if (totalSize / Math.pow(1024, 3) < 1) {
			result_str = String.valueOf(round(totalSize / Math.pow(1024, 2), 2)).concat("MB");
		} else if (totalSize / Math.pow(1024, 4) < 1) {
			result_str = String.valueOf(round(totalSize / Math.pow(1024, 3), 2)).concat("GB");
		} else {
			result_str = String.valueOf(round(totalSize / Math.pow(1024, 4), 2)).concat("TB");
		}

		return result_str;
	}

	private long getSDCardDataSize() {
		StatFs stat = new StatFs(_member.SD_DOWNLOAD());

		// The long cast comes before multiplying, so 2,000,000 blocks × 4096 bytes = 8,192,000,000
		// does not overflow int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	private double round(double v, int e) {
		// Rounds half up to e places; 1.125 becomes 1.13.
		return Double.parseDouble(new BigDecimal(v).setScale(e, BigDecimal.ROUND_HALF_UP).toString());
	}

	private void setMediaScanning()
	{
		// Only runs when getMediaScanning() is "1", and passes the external storage root path.
		if (_member.getMediaScanning().equals("1"))
		{
	    	Log.i(Tag, "setMediaScanning()----------");

			MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
		}
	}

	private void lockwifi() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// The reference-counted Wi-Fi lock and the partial wake lock keep the network and CPU
		// running with the screen off until onDestroy releases them.
		_wifiLock = wifiManager.createWifiLock("download");

		_wifiLock.setReferenceCounted(true);
		_wifiLock.acquire();

		_powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "download");
		_powerLock.acquire();
	}
	
	/**
	 * Posts the idle ongoing notification under id 0; runs at creation and from getDownloadStatus
	 * when nothing is downloading, and does nothing once onDestroy has cleared the manager.
	 */
	private void initNotification()
	{
		if (_notificationManager != null) {
			
			_notificationProgress = new Notification(R.drawable.icon_notify, "", System.currentTimeMillis());
			_notificationProgress.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent intent = new Intent(this, Download.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

			_notificationProgress.setLatestEventInfo(this, getResources().getText(R.string.notify_download_title),
					getResources().getText(R.string.notify_download_name), pIntent);

			_notificationManager.notify(0, _notificationProgress);
		}
	}
}
