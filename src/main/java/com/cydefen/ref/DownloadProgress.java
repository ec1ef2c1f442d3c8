/*
 * Carries a snapshot of download progress across Parcel boundaries: display-size strings and
 * numeric progress/max pairs for both the current file and the whole download, plus a speed string
 * set after construction. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in exactly that order. A new field must therefore go in at the same
 * position in both.
 */
package com.cydefen.ref;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadProgress implements Parcelable {
	private String _download_size;
	private String _download_max_size;
	private String _total_size;
	private String _total_max_size;
	private long _total_progress;
	private long _total_max_progress;
	private long _download_progress;
	private long _download_max_progress;
	private String _download_speed;

	/**
	 * The speed is not part of this constructor and stays null until set_download_speed is called.
	 */
	public DownloadProgress(String download_size, String download_max_size,
			String total_size, String total_max_size, long total_progress,
			long total_max_progress, long download_progress,
			long download_max_progress) {
		_download_size = download_size;
		_download_max_size = download_max_size;
		_total_size = total_size;
		_total_max_size = total_max_size;
		_total_progress = total_progress;
		_total_max_progress = total_max_progress;
		_download_progress = download_progress;
		_download_max_progress = download_max_progress;
	}

	public String get_download_size() {
		return _download_size;
	}

	public String get_download_max_size() {
		return _download_max_size;
	}

	public String get_total_size() {
		return _total_size;
	}

	public String get_total_max_size() {
		return _total_max_size;
	}

	public long get_total_progress() {
		return _total_progress;
	}

	public long get_total_max_progress() {
		return _total_max_progress;
	}

	public long get_download_progress() {
		return _download_progress;
	}

	public long get_download_max_progress() {
		return _download_max_progress;
	}

	public String get_download_speed() {
		return _download_speed;
	}

	public void set_download_speed(String _download_speed) {
		this._download_speed = _download_speed;
	}

	/**
	 * Parcelable requires a static field with exactly this name; the framework calls it to rebuild
	 * instances and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<DownloadProgress> CREATOR = new Parcelable.Creator<DownloadProgress>() {
		public DownloadProgress[] newArray(int size) {
			return new DownloadProgress[size];
		}

		public DownloadProgress createFromParcel(Parcel in) {
			return new DownloadProgress(in);
		}
	};

	/**
	 * Reads must follow writeToParcel's order exactly: four strings, four longs, then the speed
	 * string. Reading in any other order puts values into the wrong fields or misreads the types.
	 */
	public DownloadProgress(Parcel in) {
		_download_size = in.readString();
		_download_max_size = in.readString();
		_total_size = in.readString();
		_total_max_size = in.readString();
		_total_progress = in.readLong();
		_total_max_progress = in.readLong();
		_download_progress = in.readLong();
		_download_max_progress = in.readLong();
		_download_speed = in.readString();
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_download_size);
		dest.writeString(_download_max_size);
		dest.writeString(_total_size);
		dest.writeString(_total_max_size);
		dest.writeLong(_total_progress);
		dest.writeLong(_total_max_progress);
		dest.writeLong(_download_progress);
		dest.writeLong(_download_max_progress);
		// The speed is written last, matching the last read in the Parcel constructor; a null
		// speed is carried through as null.
		dest.writeString(_download_speed);
	}
}
