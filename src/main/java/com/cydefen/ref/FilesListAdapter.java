/*
 * Turns a list of File records into list rows for the kind of screen chosen by FileListType: a
 * selection list with checkboxes, or edit and download lists that show status, size and folder
 * with reorder and delete controls. Each getView call builds a row from the shared _files list,
 * and row listeners read and change that same list through their captured position. Reordering
 * writes through DownloadDBAdapter, reloads the whole list into the application object and adopts
 * it. Deleting removes the record and the list entry, then broadcasts a status action prefixed
 * with the app name.
 */
package com.cydefen.ref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydefen.R;

import java.util.ArrayList;

public class FilesListAdapter extends BaseAdapter
{
	/**
	 * Held by reference, not copied: row listeners change entries and remove items from it, and
	 * reordering replaces it with the list held by the application object.
	 */
	private ArrayList<File> _files = null;
	private int _layout;
	private LayoutInflater _inflater;
	private FileListType _listType;
	/**
	 * Cleared when row 0 is built and set when the last row is built, so it reads true only after
	 * a pass of getView has reached the end of the list.
	 */
	private boolean _isDataSetChangeFinish;

	private Member _member;
	/**
	 * Replaced with a fresh builder on each delete click.
	 */
	private AlertDialog.Builder _builder;
	private DownloadDBAdapter _dbAdapter;
	private Context _context;

	public FilesListAdapter(Context ctx, int layout, ArrayList<File> files, FileListType listType, DownloadDBAdapter adapter)
	{
		_inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_context = ctx;
		_files = files;
		_layout = layout;
		_listType = listType;
		_dbAdapter = adapter;
		_isDataSetChangeFinish = false;

		// The application object must be a Member, or this cast throws ClassCastException; it
		// supplies the user id, the app prefix for broadcast actions and the shared file list.
		_member = (Member) _context.getApplicationContext();
	}

	public int get_layout()
	{
		return _layout;
	}

	public void set_layout(int _layout)
	{
		this._layout = _layout;
	}

	public ArrayList<File> get_files()
	{
		return _files;
	}

	public void set_files(ArrayList<File> _files)
	{
		this._files = _files;
	}

	/**
	 * Sums each file's real size; for example, sizes 100 and 50 give 150, and an empty list gives
	 * 0.
	 */
	public long get_totalStatus()
	{
		long totalSize = 0;
		for (File file : _files)
		{
			totalSize += file.get_real_size();
		}

		return totalSize;
	}

	/**
	 * Sums the bytes already downloaded, the counterpart of get_totalStatus for progress.
	 */
	public long get_accruedStatus()
	{
		long filedSize = 0;
		for (File file : _files)
		{
			filedSize += file.get_down_size();
		}
		return filedSize;
	}

	/**
	 * Counts the files whose isDownloadFinish is true.
	 */
	public int get_finishStatus()
	{
		int finishCount = 0;
		for (File file : _files)
		{
			if (file.isDownloadFinish()) finishCount++;
		}
		return finishCount;
	}

	public FileListType get_listType()
	{
		return _listType;
	}

	public void set_listType(FileListType _listType)
	{
		this._listType = _listType;
	}

	public boolean isDataSetChangeFinish()
	{
		return _isDataSetChangeFinish;
	}

	public int getCount()
	{
		return _files.size();
	}

	public Object getItem(int position)
	{
		return _files.get(position);
	}

	/**
	 * Uses the file's own idx as the row id instead of its position.
	 */
	public long getItemId(int position)
	{
		return _files.get(position).get_idx();
	}

	/**
	 * Inflates a fresh row from _layout and fills it according to _listType; for any other list
	 * type the bare inflated row is returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = null;

		if(position == 0)	_isDataSetChangeFinish = false;

		view = _inflater.inflate(_layout, parent, false);

		switch (_listType)
		{
			case FileList:
			{
				TextView txtFileName = (TextView) view.findViewById(R.id.txtListFile);
				txtFileName.setText(_files.get(position).get_name());

				CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);
				chkSelect.setVisibility(View.VISIBLE);
				// A file whose allow_transfer is "0" is forced to unselected and its checkbox is
				// disabled, so it cannot be chosen.
				if (_files.get(position).get_allow_transfer().equals("0"))
				{
					_files.get(position).setCheckDownload(false);
					chkSelect.setEnabled(false);
				}
				chkSelect.setChecked(_files.get(position).checkDownload());
				// Each toggle stores the choice on the file and broadcasts the app-prefixed
				// FILELIST_CHECK_UPDATE action.
				chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						_files.get(position).setCheckDownload(isChecked);

						Intent intent = new Intent(_member.getApp() + "FILELIST_CHECK_UPDATE");
						_context.sendBroadcast(intent);
					}
				});

				// Shows the point view and the size view joined by " | ".
				TextView txtDataSize = (TextView) view.findViewById(R.id.txtListDataSize);
				txtDataSize.setText(new StringBuilder()
						.append(_files.get(position).get_point_view())
						.append(" | ")
						.append(_files.get(position).get_size_view())
						.toString()
				);

				break;
			}

			case EditList:
			case DownloadList:
			{
				// Odd positions (1, 3, 5, ...) get the second background colour, which stripes the
				// list.
				if (position % 2 == 1)
				{
					view.setBackgroundResource(R.color.list_background2);
				}

				TextView txtFileName = (TextView) view.findViewById(R.id.txtListFile);
				txtFileName.setText(_files.get(position).get_name());

				// Starts with the waiting label and the ready icon; any status that the switch
				// below does not match keeps these.
				String strSpeed = "대기중";
				int icon = R.drawable.icon_down_ready;

				// A finished file is moved to Finish status before the switch, so it shows as
				// complete whatever status it held before.
				if(_files.get(position).isDownloadFinish()) _files.get(position).set_statusType(FileStatusType.Finish);

				switch (_files.get(position).get_statusType())
				{
					case Downloading:
					{
						strSpeed = "다운로드 중";
						icon = R.drawable.icon_down_ing;
						break;
					}
					case Fail:
					{
						strSpeed = "대기중(연결실패)";
						icon = R.drawable.icon_down_ready;
						break;
					}
					case Finish:
					{
						strSpeed = "다운로드 완료";
						icon = R.drawable.icon_down_finish;
						break;
					}
					case Connecting:
					{
						strSpeed = "연결중...";
						icon = R.drawable.icon_down_ready;
						break;
					}
				}

				ImageView iconStatus = (ImageView) view.findViewById(R.id.iconStatus);
				iconStatus.setImageResource(icon);

				TextView txtSpeed = (TextView) view.findViewById(R.id.txtListSpeed);
				txtSpeed.setText(strSpeed);
				// The label is written back to the file, so the file carries the text currently
				// shown.
				_files.get(position).set_speed(strSpeed);

				TextView txtDataSize = (TextView) view.findViewById(R.id.txtListDataSize);
				txtDataSize.setText(_files.get(position).getFileSizeView());

				TextView txtDownloadFolder = (TextView) view.findViewById(R.id.txtListDownloadFolder);
				txtDownloadFolder.setText(_files.get(position).get_download_path());

				// findViewById returns null when the inflated layout lacks a view, so the edit
				// checkbox and the up, down and delete buttons are wired only when the layout
				// provides them.
				CheckBox chkEdit = (CheckBox) view.findViewById(R.id.chkEdit);
				if(chkEdit != null)
				{
					// The delete flag is the string "Y" or "N"; a checked box means "Y".
					chkEdit.setChecked(_files.get(position).get_isDelete().equals("Y"));
					chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if(isChecked)
							{
								_files.get(position).set_isDelete("Y");
							}
							else
							{
								_files.get(position).set_isDelete("N");
							}
						}
					});
				}

				ImageButton imgUp= (ImageButton) view.findViewById(R.id.btnListUP);
				if(imgUp != null)
				{
					imgUp.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// The record key is the user id, an underscore and the file idx; for
							// example, user "abc" and idx 7 give "abc_7". After the order changes,
							// the whole list is reloaded from the database, stored on the
							// application object and adopted here before redrawing.
							_dbAdapter.updateOrderUP(_member.get_userid() + "_" + String.valueOf(_files.get(position).get_idx()), _files.get(position).get_order(), _member.get_userid());
							_member.set_files((ArrayList<File>) _dbAdapter.getAll(_member.get_userid()));

							_files = _member.get_files();
							FilesListAdapter.this.notifyDataSetChanged();
						}
					});
					// The first row cannot move up, so its up button is hidden.
					if(position == 0)
						imgUp.setVisibility(View.INVISIBLE);
				}

				ImageButton imgDown = (ImageButton) view.findViewById(R.id.btnListDown);
				if(imgDown != null)
				{
					imgDown.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_dbAdapter.updateOrderDown(_member.get_userid() + "_" + String.valueOf(_files.get(position).get_idx()), _files.get(position).get_order(), _member.get_userid());
							_member.set_files((ArrayList<File>) _dbAdapter.getAll(_member.get_userid()));

							_files = _member.get_files();
							FilesListAdapter.this.notifyDataSetChanged();
						}
					});
					// The last row cannot move down, so its down button is hidden.
					if(position == _files.size() - 1)
						imgDown.setVisibility(View.INVISIBLE);
				}

				ImageButton imgDelete = (ImageButton) view.findViewById(R.id.btnListDelete);
				if(imgDelete != null)
				{
					imgDelete.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							_builder = new AlertDialog.Builder(_context);
							_builder.setTitle(_context.getResources().getText(R.string.delete));
							_builder.setMessage(_context.getResources().getText(R.string.download_file_delete));
							_builder.setPositiveButton(_context.getResources().getText(R.string.Yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Yes deletes the file on disk as well as the record, then
									// asks for a media scan of the external storage root.
									java.io.File file = new java.io.File(_files.get(position).get_download_path(), _files.get(position).get_name());
									if (file.exists()) file.delete();
									_dbAdapter.delete(_member.get_userid() + "_" + String.valueOf(_files.get(position).get_idx()), _member.get_userid());
									_files.remove(position);
									FilesListAdapter.this.notifyDataSetChanged();
									
									// Broadcasts the app-prefixed DOWNLOAD_STATUS action once the
									// list has changed.
									Intent intent = new Intent(_member.getApp() + "DOWNLOAD_STATUS");
									_context.sendBroadcast(intent);
									MediaScannerConnection.scanFile(_context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);

									dialog.dismiss();
								}
							});
							// No also removes the record and the list entry, but it leaves the
							// downloaded file on disk and requests no media scan.
							_builder.setNegativeButton(_context.getResources().getText(R.string.No), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									_dbAdapter.delete(_member.get_userid() + "_" + String.valueOf(_files.get(position).get_idx()), _member.get_userid());
									_files.remove(position);
									FilesListAdapter.this.notifyDataSetChanged();

									Intent intent = new Intent(_member.getApp() + "DOWNLOAD_STATUS");
									_context.sendBroadcast(intent);

									dialog.dismiss();
								}
							});
							_builder.show();

						}
					});
				}

				break;
			}

			default:
			{
				break;
			}

		}

		// Marks the pass as complete once the last row has been built.
		if(position == _files.size() - 1) _isDataSetChangeFinish = true;

		return view;
	}

}
