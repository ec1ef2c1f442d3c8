/*
 * Shows a list of java.io.File entries, one inflated row per entry, with the file name and a
 * description of its modification time and read/write access. The entry whose absolute path equals
 * the parent of the path given to set_path is shown as "..". The list and the path can both be
 * replaced through setters, and getView reads them on each call.
 */
package com.cydefen.ref;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydefen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DirectoryListAdapter extends BaseAdapter {
	private String TAG = "DirectoryListAdapter";
	private LayoutInflater _inflater;
	private int _layout = 0;

	private ArrayList<File> _files = null;

	private String _path = "";

	public ArrayList<File> get_files() {
		return _files;
	}

	public void set_files(ArrayList<File> files) {
		this._files = files;
	}

	public void set_path(String _path) {
		this._path = _path;
	}

	public DirectoryListAdapter(Context context, int layout,
			ArrayList<File> files) {
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// files must be non-null, since its size is logged right away and read by getCount.
		_files = files;
		_layout = layout;

		Log.i(TAG, Integer.toString(_files.size()));
	}

	public int getCount() {
		return _files.size();
	}

	public Object getItem(int position) {
		return _files.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = _inflater.inflate(_layout, parent, false);

		File f = (File) getItem(position);

		Log.i(TAG, f.getPath());

		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		TextView txtDescription = (TextView) view
				.findViewById(R.id.txtDescription);

		// _path must name a path that has a parent, because getParentFile() is dereferenced on the
		// next line.
		File parent_path = new File(_path);

		// the entry pointing to the parent directory is shown as ".."
		if (f.getAbsolutePath().equals(parent_path.getParentFile().getAbsolutePath())) {
			// The ".." row leaves its description blank.
			txtName.setText("..");
		} else {
			txtName.setText(f.getName());
			txtDescription.setText(getFileDescription(f));
		}

		return view;
	}

	private String getFileDescription(File f) {
		String desc = "";

		Date date = new Date(f.lastModified());
		// Output is month/day/two-digit year and 24-hour time, then " | " and two access flags; a
		// readable file that is not writable ends in "r-".
		SimpleDateFormat fmtOut = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		String strOut = fmtOut.format(date);

		desc = desc.concat(strOut).concat(" | ");
		desc = desc.concat(f.canRead() ? "r" : "-");
		desc = desc.concat(f.canWrite() ? "w" : "-");

		return desc;
	}
}
