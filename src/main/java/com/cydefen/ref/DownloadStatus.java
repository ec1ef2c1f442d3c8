/*
 * Carries a download-status snapshot across Parcel boundaries: display-size strings and
 * progress/max pairs for the current file and the whole download, plus how many items have
 * finished out of how many. Every field is set in the main constructor. writeToParcel and the
 * Parcel constructor must keep the same field order, so a new field has to be added at matching
 * positions in both.
 */
package com.cydefen.ref;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadStatus implements Parcelable {
	private String _download_size;
	private String _download_max_size;
	private String _total_size;
	private String _total_max_size;
	private long _total_progress;
	private long _total_max_progress;
	private long _download_progress;
	private long _download_max_progress;
	private int _finish_count;
	private int _finish_max_count;

	/**
	 * finish_count and finish_max_count are a done/total pair, read back through get_finish_count
	 * and get_finish_max_count.
	 */
	public DownloadStatus(String download_size, String download_max_size,
			String total_size, String total_max_size, long total_progress,
			long total_max_progress, long download_progress,
			long download_max_progress, int finish_count,
			int finish_max_count) {
		_download_size = download_size;
		_download_max_size = download_max_size;
		_total_size = total_size;
		_total_max_size = total_max_size;
		_total_progress = total_progress;
		_total_max_progress = total_max_progress;
		_download_progress = download_progress;
		_download_max_progress = download_max_progress;
		_finish_count = finish_count;
		_finish_max_count = finish_max_count;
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

	public int get_finish_count() {
		return _finish_count;
	}

	public int get_finish_max_count() {
		return _finish_max_count;
	}

	/**
	 * Parcelable looks this field up by its exact name to unparcel instances and allocate arrays
	 * of them.
	 */
	public static final Parcelable.Creator<DownloadStatus> CREATOR = new Parcelable.Creator<DownloadStatus>() {
		public DownloadStatus[] newArray(int size) {
			return new DownloadStatus[size];
		}

		public DownloadStatus createFromParcel(Parcel in) {
			return new DownloadStatus(in);
		}
	};

	/**
	 * Reads in the order written: four strings, four longs, then two ints. Any change to
	 * writeToParcel's order must be mirrored here, or values land in the wrong fields.
	 */
	public DownloadStatus(Parcel in) {
		_download_size = in.readString();
		_download_max_size = in.readString();
		_total_size = in.readString();
		_total_max_size = in.readString();
		_total_progress = in.readLong();
		_total_max_progress = in.readLong();
		_download_progress = in.readLong();
		_download_max_progress = in.readLong();
		_finish_count = in.readInt();
		_finish_max_count = in.readInt();
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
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
		// The two counts go last as ints, after the longs, matching the final two reads.
		dest.writeInt(_finish_count);
		dest.writeInt(_finish_max_count);
	}
}
