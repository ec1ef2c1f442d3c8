/*
 * Lets the user browse folders, starting from the path passed in the "dir" extra, and choose one
 * as the download folder. The TextView holds the current path: every handler reads it and moves it
 * forward. getDirectories lists a parent entry first, then the readable subfolders. Tapping a row
 * moves into that folder. The make button opens a MakeDirectory dialog; when it closes, the folder
 * is created under the current path and becomes the current one. The appoint button stores the
 * current path relative to the external storage root in Member, broadcasts DOWNLOAD_FOLDER_UPDATE
 * and closes.
 */
package com.cydefen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.ref.DirectoryListAdapter;
import com.cydefen.ref.Member;

import java.io.File;
import java.util.ArrayList;

public class Directory extends Activity {
	private final String Tag = "Directory";
	private DirectoryListAdapter _directoryListAdapter;

	private TextView _txtDirectory;

	private ImageButton _btnAppoint;
	private ImageButton _btnMake;

	private ListView _lvDirectory;

	private Member _member;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory);

		_member = (Member) getApplication();

		_txtDirectory = (TextView) findViewById(R.id.txtDirectory);
		_btnAppoint = (ImageButton) findViewById(R.id.btnAppoint);
		_btnMake = (ImageButton) findViewById(R.id.btnMake);
		_lvDirectory = (ListView) findViewById(R.id.lstDirectory);

		Intent intent = getIntent();

		_txtDirectory.setText(intent.getStringExtra("dir"));

		// The adapter must exist before getDirectories runs, because getDirectories calls set_path
		// on it.
		_directoryListAdapter = new DirectoryListAdapter(this,
				R.layout.directory_list, new ArrayList<File>());

		_directoryListAdapter
				.set_files(getDirectories(_txtDirectory.getText().toString()));

		_lvDirectory.setAdapter(_directoryListAdapter);

		_lvDirectory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 is the parent entry except at the storage root, so tapping it moves up one
				// level.
				File file = _directoryListAdapter.get_files().get(position);

				_directoryListAdapter.set_files(getDirectories(file
						.getAbsolutePath()));

				_txtDirectory.setText(file.getAbsolutePath());

				_directoryListAdapter.notifyDataSetChanged();
			}
		});

		_btnMake.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final MakeDirectory makeDialog = new MakeDirectory(Directory.this);

				makeDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							public void onDismiss(DialogInterface dialog) {

								Log.i("New folderName", makeDialog.getMakeName());

								// An empty name leaves the current folder and listing unchanged.
								if (makeDialog.getMakeName().equals(""))
									return;

								// The new path joins the current path, "/" and the name, e.g.
								// "/mnt/sdcard/Music" and "New" give "/mnt/sdcard/Music/New".
								File newFolder = new File(_txtDirectory
										.getText().toString().concat("/")
										.concat(makeDialog.getMakeName()));

								if (!newFolder.exists()) {
									newFolder.mkdir();
								}

								_directoryListAdapter.set_files(getDirectories(newFolder
										.getAbsolutePath()));

								_txtDirectory.setText(newFolder
										.getAbsolutePath());

								_directoryListAdapter.notifyDataSetChanged();
							}
						});

				makeDialog.show();
			}
		});

		_btnAppoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String path = _txtDirectory.getText().toString();
				String sd_path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				Log.i(Tag, "path : " + path + ", sd_patth : " + sd_path);

				// Stores the path relative to the storage root. With path "/mnt/sdcard/Music/New"
				// and sd_path "/mnt/sdcard" (11 chars), substring(12) gives "Music/New". The root
				// itself is stored as "".
				if (!path.equals(sd_path))
					_member.setDownloadFolder(path
							.substring(sd_path.length() + 1));
				else
					_member.setDownloadFolder("");

				// Uses the app-prefixed action, so only receivers registered for that exact name
				// react.
				Intent i = new Intent(_member.getApp()
						+ "DOWNLOAD_FOLDER_UPDATE");

				sendBroadcast(i);

				finish();
			}
		});

	}

	/**
	 * Builds the rows for path. A missing folder is created first, and the path is recorded in the
	 * adapter. The list holds the parent folder, then the readable subdirectories in the order
	 * listFiles returns them; plain files and unreadable folders are left out.
	 */
	private ArrayList<File> getDirectories(String path) {
		ArrayList<File> dirs = new ArrayList<File>();
		File dir = new File(path);

		if (!dir.exists()) {
			dir.mkdir();
		}

		_directoryListAdapter.set_path(path);

		Log.i(Tag,
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ " : " + path);

		// Exact string match against the storage root's absolute path, so the parent entry is
		// omitted only at that root.
		if (!path.equals(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			dirs.add(dir.getParentFile());
		}

		Log.i(Tag, dir.getParentFile().getPath());

		// Null when the folder cannot be listed or made, e.g. storage is unmounted or the name
		// is taken by a file; the list then holds only the parent entry.
		File[] files = dir.listFiles();

		if (files != null)
		for (File file : files) {

			if (file.isDirectory()) {

				if (file.canRead()) {
					dirs.add(file);
				}
			}
		}

		return dirs;
	}
}
