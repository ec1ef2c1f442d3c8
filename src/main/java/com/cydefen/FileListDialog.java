/*
 * A dialog that lists files and lets the user tick the ones to download. The select button sets
 * every file's check at once; files whose allow_transfer is "0" always end unchecked.
 * setFileDescript counts the checked files whose allow_transfer is "1", sums their size and
 * points, and shows the totals. It also broadcasts them as DOWNLOAD_INFO_UPDATE, and it reruns
 * whenever a FILELIST_CHECK_UPDATE broadcast arrives. The choice button and back both close the
 * dialog, and the toast they show depends on whether any file was counted.
 */
package com.cydefen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydefen.ref.File;
import com.cydefen.ref.FileListType;
import com.cydefen.ref.FilesListAdapter;
import com.cydefen.ref.Member;

import java.util.ArrayList;

public class FileListDialog extends Dialog {

	private Context _context;
	private ArrayList<File> _files;
	private FilesListAdapter _fileslistAdapter;

	private ListView _lvFiles;

	private TextView _txtDesc;
	private ImageButton _btnSelect;
	private ImageButton _btnChoice;

	private Member _member;

	/**
	 * Number of checked, transferable files from the last setFileDescript call; the choice and
	 * back handlers read it.
	 */
	private int _count = 0;
	/**
	 * Value applied to every file on the next select press; it flips after each press. Because it
	 * starts false, the first press clears all checks, and the second checks all.
	 */
	private boolean _checkAll = false;

	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals(_member.getApp() + "FILELIST_CHECK_UPDATE")) {
				setFileDescript();
			}
		}
	};

	View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSelect:

				for (File file : _files) {
					file.setCheckDownload(_checkAll);

					// Forced off after the bulk set, so files with "0" never stay checked. Values
					// other than "0" and "1" stay checked but are left out of the totals.
					if (file.get_allow_transfer().equals("0")) {
						file.setCheckDownload(false);
					}
				}

				if (_checkAll) {
					_checkAll = false;
					_btnSelect.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.btn_selectclear));
				} else {
					_checkAll = true;
					_btnSelect.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.btn_selectall));
				}

				setFileDescript();
				break;

			case R.id.btnChoice:

				// Both branches dismiss; only the toast message differs.
				if (_count > 0) {
					Toast.makeText(
							_context,
							_context.getResources().getString(
									R.string.download_file_notice),
							Toast.LENGTH_SHORT).show();
					dismiss();
				} else {
					Toast.makeText(
							_context,
							_context.getResources().getString(
									R.string.download_file_error),
							Toast.LENGTH_SHORT).show();
					dismiss();
				}

				break;
			}
		}
	};

	public FileListDialog(Context context, ArrayList<File> files) {
		super(context);
		// The layout is set in the constructor, so findViewById in onCreate finds the views.
		setContentView(R.layout.files_list_dialog);
		_files = files;
		_context = context;
		_member = (Member) _context.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_lvFiles = (ListView) findViewById(R.id.lstFiles);
		_btnSelect = (ImageButton) findViewById(R.id.btnSelect);
		_btnChoice = (ImageButton) findViewById(R.id.btnChoice);
		_txtDesc = (TextView) findViewById(R.id.txtDesc);

		_fileslistAdapter = new FilesListAdapter(_context,
				R.layout.files_list, _files, FileListType.FileList, null);

		_lvFiles.setAdapter(_fileslistAdapter);

		_btnSelect.setOnClickListener(ButtonClickListener);
		_btnChoice.setOnClickListener(ButtonClickListener);

		setFileDescript();

		IntentFilter theFilter = new IntentFilter();

		theFilter
				.addAction(_member.getApp() + "FILELIST_CHECK_UPDATE");

		// Registered on the outer context in onCreate and unregistered in onDetachedFromWindow,
		// which keeps the pair balanced.
		_context.registerReceiver(_receiver, theFilter);
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_context.unregisterReceiver(_receiver);
	}

	@Override
	public void onBackPressed() {
		// An empty list closes without any toast.
		if (_fileslistAdapter.getCount() == 0)
			dismiss();
		else {
			if (_count > 0) {
				Toast.makeText(
						_context,
						_context.getResources().getString(
								R.string.download_file_notice),
						Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				Toast.makeText(
						_context,
						_context.getResources().getString(
								R.string.download_file_error),
						Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}
	}

	private void setFileDescript() {

		// Reset before recounting, so repeated calls do not add to the previous total.
		_count = 0;

		try {
			long size = 0;
			long point = 0;

			for (File file : _files) {
				if (file.checkDownload() && file.get_allow_transfer().equals("1")) {
					_count++;
					size += file.get_size();
					point += file.get_point();
				}
			}

			// "%,d" groups thousands, e.g. a size total of 1234567 shows as "1,234,567MB".
			_txtDesc.setText("선택파일 : " + String.valueOf(_count) + "개 | 용량 : "
					+ String.format("%,d", size) + "MB | 패킷 : "
					+ String.format("%,d", point) + "P");

			_fileslistAdapter.notifyDataSetChanged();

			Intent i = new Intent(_member.getApp()
					+ "DOWNLOAD_INFO_UPDATE");

			// The same formatted totals go out as string extras "size" and "point".
			i.putExtra("size", String.format("%,d", size) + "MB");
			i.putExtra("point", String.format("%,d", point) + "P");

			_context.sendBroadcast(i);

		} catch (Exception e) {
			// A failure while totalling or broadcasting replaces the summary with an error
			// message.
			e.printStackTrace();
			_txtDesc.setText("선택된 파일 정보를 가져오지 못했습니다.");
		}
	}
}
