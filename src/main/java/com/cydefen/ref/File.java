/*
 * Holds one downloadable file's metadata, connection settings and transfer progress, and opens a
 * stream for the bytes still missing, over HTTP or FTP. getFileInputStream resumes at the local
 * file's current length and keeps the open stream, and for FTP the client, in fields; after an FTP
 * read, ftpClose logs out and disconnects that client. getFileSizeView formats _real_size in
 * 1024-based units. The object travels between Android components as a Parcelable, and because
 * parcel reads are positional, writeToParcel and readFromParcel must keep the same field order.
 */
package com.cydefen.ref;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class File implements Parcelable {

	/**
	 * Log tag for the Log.i messages in getFileInputStream.
	 */
	private final String Tag = "File";

	private long _idx;
	private long _parent_idx;
	private long _real_size;
	private int _order;
	private String _name;
	private long _size;
	private String _save_name;
	private String _copyright_idx;
	private String _ip;
	/**
	 * Bytes received so far; a new object starts at 0.
	 */
	private long _down_size = 0;
	private String _speed;
	private String _down_size_view;
	private String _download_path;
	/**
	 * Deletion flag kept as a string, "N" by default.
	 */
	private String _isDelete = "N";
	private boolean _isDownloading = false;
	private boolean _isDownloadFinish = false;
	private boolean _isConnected = true;
	private boolean _checkDownload = true;

	/**
	 * Only "http" and "ftp" are acted on by getFileInputStream.
	 */
	private String _protocol;
	/**
	 * Kept as text and parsed with Integer.parseInt when connecting over FTP, so a non-numeric
	 * value throws NumberFormatException there.
	 */
	private String _port;
	/**
	 * FTP user name; _pwd below is the matching password, and both are passed to login.
	 */
	private String _id;
	private String _pwd;
	/**
	 * Remote directory the FTP client changes into before retrieving _save_name.
	 */
	private String _server_path;
	private String _seller_uid;

	private String _allow_transfer;
	private String _insert_id;

	/**
	 * Set to StandBy by the no-argument constructor; it can become null after a parcel read if the
	 * stored name matches no constant.
	 */
	private FileStatusType _statusType;
	private int _fail_count;

	private String _size_unit;
	private String _point_unit;

	private long _point;
	private String _size_view;
	private String _point_view;

	/**
	 * The open stream and FTP client stay here between getFileInputStream and ftpClose and are
	 * never written to a parcel.
	 */
	private InputStream _is;
	private FTPClient _ftpClient;

	public long get_idx() {
		return _idx;
	}

	public void set_idx(long _idx) {
		this._idx = _idx;
	}

	public void set_parent_idx(long _parent_idx) {
		this._parent_idx = _parent_idx;
	}

	public long get_parent_idx() {
		return _parent_idx;
	}

	public long get_real_size() {
		return _real_size;
	}

	public void set_real_size(long real_size) {
		this._real_size = real_size;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public long get_size() {
		return _size;
	}

	public void set_size(long size) {
		this._size = size;
	}

	public String get_save_name() {
		return _save_name;
	}

	public void set_save_name(String save_name) {
		this._save_name = save_name;
	}

	public String get_copyright_idx() {
		return _copyright_idx;
	}

	public void set_copyright_idx(String copyright_idx) {
		this._copyright_idx = copyright_idx;
	}

	public String get_ip() {
		return _ip;
	}

	public void set_ip(String ip) {
		this._ip = ip;
	}

	public int get_order() {
		return _order;
	}

	public void set_order(int _order) {
		this._order = _order;
	}

	public String get_isDelete() {
		return _isDelete;
	}

	public void set_isDelete(String _isDelete) {
		this._isDelete = _isDelete;
	}

	public boolean isDownloading() {
		return _isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this._isDownloading = isDownloading;
	}

	public boolean isDownloadFinish() {
		return _isDownloadFinish;
	}

	public void setDownloadFinish(boolean isDownloadFinish) {
		this._isDownloadFinish = isDownloadFinish;
	}

	public boolean isConnected() {
		return _isConnected;
	}

	public void setConnected(boolean isConnected) {
		this._isConnected = isConnected;
	}

	public long get_down_size() {
		return _down_size;
	}

	public void set_down_size(long down_size) {
		this._down_size = down_size;
	}

	public String get_speed() {
		return _speed;
	}

	public void set_speed(String _speed) {
		this._speed = _speed;
	}

	public String get_down_size_view() {
		return _down_size_view;
	}

	public void set_down_size_view(String _down_size_view) {
		this._down_size_view = _down_size_view;
	}

	public String get_download_path() {
		return _download_path;
	}

	public void set_download_path(String _download_path) {
		this._download_path = _download_path;
	}

	public void set_protocol(String _protocol) {
		this._protocol = _protocol;
	}

	public String get_protocol() {
		return _protocol;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}

	public void set_pwd(String _pwd) {
		this._pwd = _pwd;
	}

	public String get_pwd() {
		return _pwd;
	}

	public void set_port(String _port) {
		this._port = _port;
	}

	public String get_port() {
		return _port;
	}

	public void set_server_path(String server_path) {
		this._server_path = server_path;
	}

	public String get_server_path() {
		return _server_path;
	}

	public void set_seller_uid(String seller_uid) {
		this._seller_uid = seller_uid;
	}

	public String get_seller_uid() {
		return _seller_uid;
	}

	public String get_allow_transfer() {
		return _allow_transfer;
	}

	public void set_allow_transfer(String _allow_transfer) {
		this._allow_transfer = _allow_transfer;
	}

	public String get_insert_id() {
		return _insert_id;
	}

	public void set_insert_id(String _insert_id) {
		this._insert_id = _insert_id;
	}

	/**
	 * Only this constructor sets the defaults; the Parcel constructor takes status and fail count
	 * from the parcel instead.
	 */
	public File() {
		set_statusType(FileStatusType.StandBy);
		set_fail_count(0);
	}

	public FileStatusType get_statusType() {
		return _statusType;
	}

	public void set_statusType(FileStatusType _statusType) {
		this._statusType = _statusType;
	}

	public int get_fail_count() {
		return _fail_count;
	}

	public void set_fail_count(int _fail_count) {
		this._fail_count = _fail_count;
	}

	public long get_point() {
		return _point;
	}

	public void set_point(long _point) {
		this._point = _point;
	}

	public boolean checkDownload() {
		return _checkDownload;
	}

	public void setCheckDownload(boolean _checkDownload) {
		this._checkDownload = _checkDownload;

	}

	public String get_size_unit() {
		return _size_unit;
	}

	public void set_size_unit(String size_unit) {
		this._size_unit = size_unit;
	}

	public String get_point_unit() {
		return _point_unit;
	}

	public void set_point_unit(String point_unit) {
		this._point_unit = point_unit;
	}

	public String get_size_view() {
		return _size_view;
	}

	public void set_size_view(String size_view) {
		this._size_view = size_view;
	}

	public String get_point_view() {
		return _point_view;
	}

	public void set_point_view(String point_view) {
		this._point_view = point_view;
	}

	public void add_fail_count() {
		_fail_count += 1;
	}

	public File(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The length of save_file is the resume offset: for a 1000-byte local file, HTTP sends "Range:
	 * bytes=1000-" and FTP sets restart offset 1000. Over FTP it returns null when the connection,
	 * server reply or login fails, when no stream is opened, or when no data arrives within 5
	 * seconds. For any other protocol it returns the current _is unchanged.
	 */
	public InputStream getFileInputStream(java.io.File save_file)
			throws NumberFormatException, SocketException, IOException {
		if (_protocol.equals("http")) {
			// The URL is built from the host and save name only; _port is not used for HTTP.
			String source = "http://" + _ip + "/" + _save_name;
			URL url = new URL(source);
			URLConnection conn = url.openConnection();
			// Three-second connect timeout; connect and getInputStream throw IOException on
			// failure instead of returning null.
			conn.setConnectTimeout(3 * 1000);
			// Resume from the size already saved locally
			conn.setRequestProperty("Range",
					"bytes=" + String.valueOf(save_file.length()) + "-");
			conn.connect();
			_is = conn.getInputStream();
		} else if (_protocol.equals("ftp")) {
			_ftpClient = new FTPClient();
			// Two-second connect timeout for the control connection.
			_ftpClient.setConnectTimeout(2000);
			_ftpClient.connect(this.get_ip(),
					Integer.parseInt(this.get_port()));

			if (!_ftpClient.isConnected()) {
				Log.i(Tag, "FTP Connected Fail ~~~~~");
				return null;
			}

			// The reply code is the greeting received on connect; anything other than a 2xx reply
			// disconnects and gives up.
			if (!FTPReply.isPositiveCompletion(_ftpClient.getReplyCode())) {
				Log.i(Tag, "FTP Server Connected Fail.");
				_ftpClient.disconnect();
				return null;
			}

			boolean isFTPLogin = _ftpClient.login(this.get_id(),
					this.get_pwd());
			// The restart offset applies to the next transfer, which is the retrieveFileStream
			// call below.
			_ftpClient.setRestartOffset(save_file.length());

			if (!isFTPLogin) {
				Log.i(Tag, "FTP Loing Fail ~~~~~");
				return null;
			}

			Log.i(Tag, "FTP Server Connected succ.");
			// Passive mode makes the client open the data connection, which has to be set before
			// the transfer starts.
			_ftpClient.enterLocalPassiveMode();
			_ftpClient.changeWorkingDirectory(this.get_server_path());
			// Binary mode stops the server from changing line endings, so resumed bytes line up
			// with the local file.
			_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			// Null here means the server refused the transfer.
			_is = _ftpClient.retrieveFileStream(this.get_save_name());
			if (_is == null) {
				return null;
			}

			// Wait up to 5 seconds for data to become available
			long waitTime = System.currentTimeMillis() + 5000;
			// Busy-polls available() until some bytes are buffered or the deadline passes; a
			// remote file with no bytes left to send therefore also ends in null.
			do {
				if (_is.available() != 0) {
					return _is;
				}
			} while (System.currentTimeMillis() <= waitTime);
			return null;
		}
		return _is;
	}

	/**
	 * Clearing the field afterwards makes a second call do nothing; for HTTP downloads there is no
	 * client to close.
	 */
	public void ftpClose() throws IOException {
		if (_ftpClient != null) {
			_ftpClient.logout();
			_ftpClient.disconnect();
			_ftpClient = null;
		}

	}

	/**
	 * The first test uses integer division, so 1023 gives "1023Bytes" and 1024 gives "1.0KB"; 1536
	 * fails the byte test, and 1536 / 1024^2 is below 1, so the result is "1.5KB". Sizes of 1024^4
	 * or more are all shown in TB.
	 */
	public String getFileSizeView() {
		if ((_real_size / 1024) < 1) {
			return Long.toString(_real_size).concat("Bytes");
		} else if ((_real_size / (Math.pow(1024, 2))) < 1) {
			return String.valueOf(round(_real_size / 1024.0, 2)).concat("KB");
		} else if ((_real_size / (Math.pow(1024, 3))) < 1) {
			return String.valueOf(round(_real_size / (Math.pow(1024, 2)), 2))
					.concat("MB");
		} else if ((_real_size / (Math.pow(1024, 4))) < 1) {
			return String.valueOf(round(_real_size / (Math.pow(1024, 3)), 2))
					.concat("GB");
		} else {
			return String.valueOf(round(_real_size / (Math.pow(1024, 4)), 2))
					.concat("TB");
		}
	}

	/**
	 * Goes through BigDecimal so rounding is half-up to the given number of places, for example
	 * 1.456 becomes 1.46, then converts back to a double for String.valueOf.
	 */
	private double round(double num, int size) {
		return Double.parseDouble(new BigDecimal(num).setScale(size,
				BigDecimal.ROUND_HALF_UP).toString());
	}

	/**
	 * Android uses this creator to rebuild File objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {

		@Override
		public File createFromParcel(Parcel source) {
			return new File(source);
		}

		@Override
		public File[] newArray(int size) {
			return new File[size];
		}

	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every write here has a matching read, in the same position, in readFromParcel.
		dest.writeLong(_idx);
		dest.writeLong(_parent_idx);
		dest.writeInt(_order);
		dest.writeLong(_real_size);
		dest.writeString(_name);
		dest.writeLong(_size);
		dest.writeString(_save_name);
		dest.writeString(_copyright_idx);
		dest.writeString(_ip);
		dest.writeString(_isDelete);
		dest.writeString(_download_path);
		dest.writeString(_protocol);
		dest.writeString(_port);
		dest.writeString(_id);
		dest.writeString(_pwd);
		dest.writeString(_server_path);
		dest.writeString(_seller_uid);
		dest.writeString(_allow_transfer);
		dest.writeString(_insert_id);
		// A null status is written as an empty string; valueOf("") then throws
		// IllegalArgumentException on reading, so the status comes back as null.
		dest.writeString(_statusType == null ? "" : _statusType.name());
		dest.writeInt(_fail_count);

		dest.writeLong(_point);

		dest.writeString(_size_unit);
		dest.writeString(_point_unit);

		dest.writeString(_size_view);
		dest.writeString(_point_view);

		// Four flags, always in this order, which readFromParcel indexes as 0 to 3.
		dest.writeBooleanArray(new boolean[] { _isDownloadFinish,
				_isDownloading, _isConnected, _checkDownload });
	}

	private void readFromParcel(Parcel in) {

		_idx = in.readLong();
		_parent_idx = in.readLong();
		_order = in.readInt();
		_real_size = in.readLong();
		_name = in.readString();
		_size = in.readLong();
		_save_name = in.readString();
		_copyright_idx = in.readString();
		_ip = in.readString();
		_isDelete = in.readString();
		_download_path = in.readString();
		_protocol = in.readString();
		_port = in.readString();
		_id = in.readString();
		_pwd = in.readString();
		_server_path = in.readString();
		_seller_uid = in.readString();
		_allow_transfer = in.readString();
		_insert_id = in.readString();
		// Unknown constant names are turned into a null status instead of failing the whole read.
		try {
			_statusType = FileStatusType.valueOf(in.readString());
		} catch (IllegalArgumentException ex) {
			_statusType = null;
		}
		_fail_count = in.readInt();

		_point = in.readLong();

		_size_unit = in.readString();
		_point_unit = in.readString();

		_size_view = in.readString();
		_point_view = in.readString();
		// readBooleanArray fills an array of matching length in place, so the current values only
		// set the size and are then overwritten.
		boolean[] b = new boolean[] { _isDownloadFinish, _isDownloading,
				_isConnected, _checkDownload };
		in.readBooleanArray(b);

		_isDownloadFinish = b[0];
		_isDownloading = b[1];
		_isConnected = b[2];
		_checkDownload = b[3];

	}
}
