/*
 * Shows the signed-in user's download list and drives a download service through _member's binder.
 * It fills the shared file list from the database and from file batches passed in by intent or
 * broadcast. The user can start, stop, open or delete entries. Status comes back two ways:
 * broadcasts trigger setDownloadStatus or startDownloadProgress, and a background poller reads the
 * binder once a second while a download runs. Binder and worker-thread results reach the views
 * through handler, which runs them on the main thread.
 */
package com.cydefen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydefen.ref.BaseActivity;
import com.cydefen.ref.DownloadProgress;
import com.cydefen.ref.DownloadStatus;
import com.cydefen.ref.File;
import com.cydefen.ref.FileListType;
import com.cydefen.ref.FilesListAdapter;
import com.cydefen.ref.Member;

import java.util.ArrayList;

/**
 * Requires the application object to be a Member, since onCreate casts getApplication() and most
 * handlers read the shared list and download state from it.
 */
public class Download extends BaseActivity {	
	// UI
    private RelativeLayout _rlButton;
	private ListView        _lvDownload;
	private LinearLayout    _btnTab01;
	private LinearLayout    _btnTab03;
	private LinearLayout    _btnTab04;
	private LinearLayout    _btnTab05;
	private ImageButton     _btnEdit;
	private ImageButton     _btnCheckAll;
	private ImageButton     _btnDelete;
	private FilesListAdapter _fileslistAdapter;
	/**
	 * _listMode picks the row layout and list type: NORMAL uses download_list, and EDIT uses
	 * download_list_edit with the delete toolbar _rlButton shown.
	 */
	private DownloadListMode _listMode = DownloadListMode.NORMAL;
	/**
	 * _checkMode is the value the next select-all applies: CHECK marks every row "Y" for deletion,
	 * UNCHECK marks them "N", and each press flips it.
	 */
	private CheckMode        _checkMode = CheckMode.CHECK;
	/**
	 * Holds the delete-confirmation dialog being built; it is reassigned each time one is opened.
	 */
	AlertDialog.Builder _builder;
    // Main-Toolbar
	private ProgressBar                 _totalProgress;
	private ProgressBar                 _fileProgress;
	private TextView                    _tvTotalSize;
	private TextView                    _tvFileSize;
	private TextView                    _tvTotalPercent;
	private TextView                    _tvFilePercent;
	private TextView                    _tvSpeed;
	private TextView                    _tvStatus;
	private Member                      _member;
	private static final String Tag = "Download";
	/**
	 * The poller's loop flag; onPause clears it so the polling thread stops on its next check,
	 * within about one second.
	 */
	private boolean _isRunDownloadProgress = false;
	/**
	 * Set only after registerReceiver runs, so onDestroy does not unregister a receiver that the
	 * not-logged-in path never registered.
	 */
	private boolean _isRegisterReceiver = false;
	/**
	 * Set by addFiles and consumed by the next onResume, which then starts downloading if nothing
	 * is running; onPause clears it.
	 */
	private boolean _isFilesAddAfter = false;
	
	/**
	 * Created with no looper argument while the activity is constructed, so it is bound to the
	 * main thread, and posted runnables and message 0 run there.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	// Message 0 is sent by the poller when free space in the download folder drops below
        	// its limit.
        	case 0:
        		Toast.makeText(getApplicationContext(), 
		               getResources().getText(R.string.storage_fail), Toast.LENGTH_SHORT).show(); 
        		break;
        	default:
        		break;
        	}
            super.handleMessage(msg);
        }
    };
    
    /**
     * Every action is the app prefix from _member.getApp() plus a fixed suffix, matching the
     * filter built in onCreate.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, final Intent intent) {
    		if(intent.getAction().equals(_member.getApp() + "DOWNLOAD_DATASET_UPDATE"))
    		{
    			// A new batch forces the list back to normal mode, as the edit button's EDIT
    			// branch does, but without resetting the service download index.
    			if(_listMode==DownloadListMode.EDIT)
		    	{
		    		_btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit));
					_rlButton.setVisibility(View.GONE);
					_fileslistAdapter.set_layout(R.layout.download_list);
					_listMode = DownloadListMode.NORMAL;
					_fileslistAdapter.set_listType(FileListType.DownloadList);
		    	}
	    		
	    		// addFiles changes the list that the screen shows, so it runs on the main thread,
	    		// one batch after another.
	    		handler.post(new Runnable(){
	    			public void run()
	    			{
	    				ArrayList<File> files = intent.getParcelableArrayListExtra("files");
	    				addFiles(files);
	    			}
	    		});
    		}
    		else if(intent.getAction().equals(_member.getApp() + "DOWNLOAD_STATUS"))
        	{
        		setDownloadStatus();
        	}
        	else if(intent.getAction().equals(_member.getApp() + "DOWNLOAD_PROGRESS"))
        	{
        		// startDownloadProgress may sleep here, on the main thread, for up to 2.5 seconds
        		// while an earlier poller winds down.
        		startDownloadProgress();
        	}
        	else if(intent.getAction().equals(_member.getApp() + "DOWNLOAD_ACTIVITY_FINISH"))
        	{
        		 finish();
        	}
        	else if(intent.getAction().equals(_member.getApp() + "ACTIVITY_FINISH"))
        	{
        		 finish();
        	}
        	else if(intent.getAction().equals(_member.getApp() + "DOWNLOAD_RETRY_CONFIRM"))
        	{
        		// Offers a retry after a connection failure; OK restarts through startDownload(),
        		// which passes -1 rather than a list position.
        		AlertDialog.Builder ad = new AlertDialog.Builder(Download.this); 
                ad.setTitle("연결 오류");
                ad.setMessage(getResources().getText(R.string.network_connect_fail_confirm));
                ad.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
               			   startDownload();
               			   dialog.dismiss();
                       }
                });
                ad.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
            		   dialog.dismiss();
                    }
                });
                ad.show();
        	}
	    }
    	
    };
    
	//Button Click Event
	View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId())
			{
				// Edit mode is refused while a download runs: only the notice dialog is shown, and
				// the mode stays as it is.
				case R.id.btnModify:
					if(_member.IsDownloading())
					{
						
						AlertDialog.Builder ad = new AlertDialog.Builder(Download.this); 
						  ad.setTitle(getResources().getText(R.string.notice));
						  ad.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
							  @Override
							    public void onClick(DialogInterface dialog, int which)
							    {
								  dialog.dismiss();
							    }
						  });
			              ad.setMessage(getResources().getText(R.string.editmode_notice));
			              ad.show();
						break;
					}
					
					switch(_listMode)
					{
						case NORMAL:
							_btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit_end));
							_rlButton.setVisibility(View.VISIBLE);
							_fileslistAdapter.set_layout(R.layout.download_list_edit);
							_listMode = DownloadListMode.EDIT;
							_fileslistAdapter.set_listType(FileListType.EditList);
							break;
						case EDIT:
							_btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit));
							_rlButton.setVisibility(View.GONE);
							_fileslistAdapter.set_layout(R.layout.download_list);
							_listMode = DownloadListMode.NORMAL;
							_fileslistAdapter.set_listType(FileListType.DownloadList);
							// Leaving edit mode sets the service's download index back to 0; a
							// RemoteException is only printed.
							try {
								_member.get_binder().setDownloadIndex(0);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;								
					}
					break;
				case R.id.btnSelect:
					// Applies the current _checkMode to every adapter row, then refreshes the
					// views through setDownloadStatus before flipping the mode and its icon.
					for(int i=0; i<_fileslistAdapter.getCount(); i++)
					{
						_fileslistAdapter.get_files().get(i).set_isDelete(_checkMode == CheckMode.CHECK ? "Y" : "N");
					}
					
					setDownloadStatus();
					
					if(_checkMode == CheckMode.CHECK)
					{
						_checkMode = CheckMode.UNCHECK;
						_btnCheckAll.setImageDrawable(getResources().getDrawable(R.drawable.btn_selectclear));
					}
					else
					{
						_checkMode = CheckMode.CHECK;
						_btnCheckAll.setImageDrawable(getResources().getDrawable(R.drawable.btn_selectall));
					}
					
					break;
				case R.id.btnDelete:
					// Counts marked rows first, so an empty selection only shows a toast and opens
					// no dialog.
					int count = 0;
					for(int i=_member.get_files().size()-1; i>=0; i--)
					{
						if(_member.get_files().get(i).get_isDelete().equals("Y"))
							count++;
					}
					
					if(count == 0)
					{
						Toast.makeText(getApplicationContext(), R.string.delete_not_file, Toast.LENGTH_SHORT).show();
						break;
					}
					
					_builder = new AlertDialog.Builder(Download.this);
	       	   		_builder.setTitle(getResources().getText(R.string.delete));
	       	   		_builder.setMessage(getResources().getText(R.string.download_file_delete));
	       	   		_builder.setPositiveButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
	       	   			@Override
	                    public void onClick(DialogInterface dialog, int which) {
	       	   				// Walks the list from the end so that remove(i) never shifts an entry
	       	   				// the loop has yet to visit. Each marked entry loses its database row,
	       	   				// keyed userid + "_" + idx (user u1 with idx 42 gives u1_42), then its
	       	   				// file on disk, then its list entry.
	       	   				for(int i=_member.get_files().size()-1; i>=0; i--)
	       	   				{
	       	   					if(_member.get_files().get(i).get_isDelete().equals("Y"))
	       	   					{
	       	   						_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(_member.get_files().get(i).get_idx()), _member.get_userid());	
	       	   						java.io.File f = new java.io.File(_member.get_files().get(i).get_download_path(), _member.get_files().get(i).get_name());
	       	   						if(f.exists()) f.delete();
	       	   						_member.get_files().remove(i);
	       	   					}
	       	   				}
	       	   				
	       	   				setDownloadStatus();
	       	   				// Asks the media scanner to rescan the external storage root path
	       	   				// after files were removed from disk.
	       	   				MediaScannerConnection.scanFile(Download.this, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
	       	   				dialog.dismiss();
	                    }
	        	    });
	       	   		_builder.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
	       	   			@Override
	                    public void onClick(DialogInterface dialog, int which) {
	       	   				// Answering No still removes the marked entries from the database and
	       	   				// from the list, but leaves their files on disk, so no rescan follows.
	       	   				for(int i=_member.get_files().size()-1; i>=0; i--)
	       	   				{
	       	   					if(_member.get_files().get(i).get_isDelete().equals("Y"))
	       	   					{
	       	   						_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(_member.get_files().get(i).get_idx()), _member.get_userid());	
		       	   					_member.get_files().remove(i);
	       	   					}
	       	   				}	       	   				
	       	   				setDownloadStatus();
	       	   				dialog.dismiss();
	                    }
	        	    });
	       	   		_builder.show();
					break;
			}
		}
	};
	
    // Context Menu
    AdapterView.OnItemClickListener FileListViewOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// The adapter position is also passed to startDownload as the file index.
			final File file = _fileslistAdapter.get_files().get(position);
			// Label of the first menu entry: start by default, or stop when this file is the one
			// downloading.
			int nDownload_text = R.string.download_start;
			
			// 메뉴 출력여부 결정
			boolean isDoDownload = true;
			// The download entry is offered for the file being downloaded, and for an unfinished
			// file only while nothing else is downloading; a finished file never gets it.
			if(file.isDownloading())
			{
				nDownload_text = R.string.download_stop;
				isDoDownload = true;
			}
			else if(file.isDownloadFinish())
			{
				isDoDownload = false;
			}
			else if(_member.IsDownloading()) //다른 파일이 다운로드 중이면?
			{
				isDoDownload = false;
			}
			
			// 메뉴를 아이템 및 커맨드 배열에 담음
			ArrayList<String> menuList = new ArrayList<String>();
			// items and execs are built in step, so the index the dialog reports picks the
			// matching command. For example, a finished file while idle gives items exec and
			// delete, and index 1 gives "delete".
			ArrayList<String> execList = new ArrayList<String>();
			
			if(isDoDownload)
			{
				menuList.add(getResources().getText(nDownload_text).toString());
				execList.add("download");
			}
			menuList.add(getResources().getText(R.string.exec).toString());
			execList.add("exec");
			// Delete is hidden whenever any download is running.
			if(!_member.IsDownloading()) //다른 파일이 다운로드 중이면?
			{
				menuList.add(getResources().getText(R.string.delete).toString());
				execList.add("delete");
			}
			
			final String items[] = menuList.toArray(new String[menuList.size()]);
			final String execs[] = execList.toArray(new String[menuList.size()]);
			
			// 메뉴 만들기
	    	AlertDialog.Builder builder = new AlertDialog.Builder(Download.this);
	    	builder.setTitle(R.string.download_context_title);
	    	builder.setItems(items, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			String exec = execs[whichButton];
	    			if(exec.equals("download"))
	    			{
	    				// The file's state is read again at click time, so a download that stopped
	    				// while the menu was open is started instead of stopped.
	    				if(!file.isDownloading())
	    				{
	    					startDownload(position);
		    			}
	    				else
	    				{
	    					stopDownload();
	    				}
	    			}
	    			else if(exec.equals("exec"))
	    			{
	    				playFile(file.get_download_path(), file.get_name());
	    			}
	    			else if(exec.equals("delete"))
	    			{
	    				// Single-file delete: Yes removes the file on disk, its database row and
	    				// its list entry by object; No removes the row and entry but keeps the
	    				// file on disk.
	    				_builder = new AlertDialog.Builder(Download.this);
	    	       	    _builder.setTitle(getResources().getText(R.string.delete));
	    	       	    _builder.setMessage(getResources().getText(R.string.download_file_delete));
	    	       	    _builder.setPositiveButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
	    	       	        public void onClick(DialogInterface dialog, int which) {
	    	       	        	java.io.File f = new java.io.File(file.get_download_path(), file.get_name());
	    	       	        	if(f.exists()) f.delete();
	    	       	        	_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(file.get_idx()), _member.get_userid());	
	    						_member.get_files().remove(file);
	    						setDownloadStatus();
	    						MediaScannerConnection.scanFile(Download.this, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
	    						
	    	       	            dialog.dismiss();
	    	       	        }
	    	        	});
	    	       	    
	    	       	    _builder.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
	    	       	         public void onClick(DialogInterface dialog, int which) {
	    	       	        	_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(file.get_idx()), _member.get_userid());	
	    						_member.get_files().remove(file);
	    						setDownloadStatus();
								
	    	       	            dialog.dismiss();
	    	       	        }
	    	        	});
	    				
	    	       	    _builder.show();
	    			}
	            }
	        });
	    	
	    	AlertDialog ad = builder.create();
	    	ad.show();
	    	
	    	
		}
	};
    
	/**
	 * One shared instance is handed to each new Thread, so pre_downloadSize and downloadSpeed
	 * carry over from one polling run to the next.
	 */
	Runnable DownloadProgressPoller = new Runnable() {
		long pre_downloadSize = 0;
		long downloadSpeed = 0;
	
		@Override
		public void run() {
			Log.i(Tag, "Download Progress Start !!");
			
			// Two flags are set: _member's flag lets startDownloadProgress see that a poller is
			// alive, and the local one lets onPause stop it.
			_member.setDownloadProgressRunning(true);
			_isRunDownloadProgress = true;
			
			try {
				while(_member.IsDownloading()==true && _isRunDownloadProgress==true)
				{
					// 5 * 1024 * 1024 is 5,242,880 bytes. Below that, the loop shows the storage
					// toast through handler, clears _member's downloading flag and ends.
					if(getSDCardDataSize() < 5 * 1024 * 1024)
					{
						handler.sendEmptyMessage(0);
						_member.setDownloading(false);
						break;
					}
					
					DownloadProgress downloadProgress = _member.get_binder().getDownloadProgress();
					
					// Speed is the progress gained since the previous tick; for example, 812,000
					// after 300,000 gives 512,000. The value is left unchanged while
					// pre_downloadSize is still 0, and a drop in progress is shown as 0.
					if(pre_downloadSize > 0)
						downloadSpeed = downloadProgress.get_download_progress() - pre_downloadSize;
					
					downloadProgress.set_download_speed(getDownloadSpeed(downloadSpeed > 0 ? downloadSpeed : 0));
					setDownloadProgress(downloadProgress);
					
					pre_downloadSize = downloadProgress.get_download_progress();
					
					// The one-second sleep is what makes the progress difference a per-second
					// rate.
					Thread.sleep(1000);	
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// Cleared on every exit path so that a waiting startDownloadProgress can start a new
			// poller.
			_member.setDownloadProgressRunning(false);
			_isRunDownloadProgress = false;
			
			Log.i(Tag, "Download Progress Stop !!");
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(Tag, "onCreate ~~~");
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download);
        
        // Member Instance 얻기
 		_member = (Member)getApplication();
 		
 		// 로그인 분기
 		if(_member.IsLogin() == false)
 		{
 			Intent intent = new Intent(this, Login.class);
 			intent.putExtra("type", "download");
			startActivity(intent);
			finish();
 		}
 		else 
 		{
 			// 하단 탭 버튼 설정
 	 		setTabButton();
 	 		
 	 		// ListView 지정
 	 		_lvDownload = (ListView) this.findViewById(R.id.lstDownload);
 	 		_lvDownload.setDivider(this.getResources().getDrawable(R.drawable.list_line)); //구분선 이미지 지정
 	 		_lvDownload.setDividerHeight(2); //구분선 높이 지정 
 	
 			// Main-Toolbar
 	        _btnEdit = (ImageButton) findViewById(R.id.btnModify);
 	        _btnCheckAll = (ImageButton) findViewById(R.id.btnSelect);
 	        _btnDelete = (ImageButton) findViewById(R.id.btnDelete);
 	        
 	        _rlButton = (RelativeLayout) findViewById(R.id.rlEditButton);	      
 	        _totalProgress = (ProgressBar) findViewById(R.id.prgTotalDownload);
 	        _fileProgress  = (ProgressBar) findViewById(R.id.prgDownload);
 	        _tvTotalSize   = (TextView) findViewById(R.id.txtDownloadTotalSize);
 	        _tvFileSize    = (TextView) findViewById(R.id.txtDownloadFileSize);
 	        _tvTotalPercent = (TextView) findViewById(R.id.txtDownloadTotalPercent);
 	        _tvFilePercent = (TextView) findViewById(R.id.txtDownloadFilePercent);
 	        _tvSpeed	   = (TextView) findViewById(R.id.txtDownloadSpeed);
 	        _tvStatus	   = (TextView) findViewById(R.id.txtDownloadStatus);
 	        
 	        _tvStatus.setText("총 "+ "0" + " / " + "0" + "건 전송완료");
 	        _tvSpeed.setText("0cps");
 	        _tvFilePercent.setText("(0%)");
 	        _tvTotalPercent.setText("(0%)");
 	        _tvFileSize.setText("0Bytes" +" / " + "0Bytes");
 	        _tvTotalSize.setText("0Bytes" +" / " + "0Bytes");
 	        
 	        // 다운로드 완료 목록 초기화
 	        if (!_member.IsDownloading())
 	        	_member.set_files((ArrayList<File>)_member.get_dbAdapter().getAll(_member.get_userid())); // 기존 DB의 목록을 가져옴
 	        
 	        // The adapter is built on the list returned by _member.get_files(), which addFiles and
 	        // the delete handlers change before refreshing the views.
 	        _fileslistAdapter = new FilesListAdapter(this, R.layout.download_list, _member.get_files(), FileListType.DownloadList, _member.get_dbAdapter());
 	        
 	        // AdapterView에 연결
 	        _lvDownload.setAdapter(_fileslistAdapter);
 	        
 	        // Listener 설정
 	        _btnEdit.setOnClickListener(ButtonClickListener); 
 	       _btnCheckAll.setOnClickListener(ButtonClickListener);
 	       _btnDelete.setOnClickListener(ButtonClickListener);
 	       _lvDownload.setOnItemClickListener(FileListViewOnClickListener);
 	       
 	       // 데이타 추가
           Intent intent = getIntent();
           // Files passed by the launching intent are added before the receiver is registered and
           // before the first status refresh.
           if(intent.getParcelableArrayListExtra("files")!=null){
        	   ArrayList<File> files = intent.getParcelableArrayListExtra("files");
        	   addFiles(files);
           }
           
           // Receiver 설정
           IntentFilter intentFilter = new IntentFilter();  
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_DATASET_UPDATE");  
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_STATUS");
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_PROGRESS");
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_ACTIVITY_FINISH");
           intentFilter.addAction(_member.getApp() + "ACTIVITY_FINISH");
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_FINISH");
           intentFilter.addAction(_member.getApp() + "DOWNLOAD_RETRY_CONFIRM");
           // On API 33 (TIRAMISU) and later the receiver is registered as not exported, so only
           // broadcasts from this app reach it.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
               registerReceiver(_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
           else
               registerReceiver(_receiver, intentFilter);
           _isRegisterReceiver = true;
 	       
 	       // 상태 설정
 	       setDownloadStatus();
 		}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		Log.i(Tag, "onPause ~~~");
		// Stops the poller loop on its next check and drops a pending auto-start left by addFiles.
		_isRunDownloadProgress = false;
		_isFilesAddAfter = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(Tag, "onResume : [_member.IsDownloading() : " + _member.IsDownloading() + "] [_isRunDownloadProgress : " + _isRunDownloadProgress + "]");
		// Tells the service through the binder that the activity is visible; onDestroy sends
		// false.
		changeProgress(true);
		
		// Restarts polling after a pause if a download is still running and no poller is active
		// here.
		if(_member.IsDownloading() && !_isRunDownloadProgress)
		{
			startDownloadProgress();
		}
		
		// A batch added since the last pause starts downloading here only if nothing is running.
		if(_isFilesAddAfter)
		{
			if(!_member.IsDownloading())
			{
				startDownload();
			}
			
			_isFilesAddAfter = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_isRegisterReceiver==true)
			unregisterReceiver(_receiver);
		changeProgress(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) 
	{
		return super.onCreateOptionsMenu(m);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu m) 
	{
		// 메뉴 필드 초기화
		m.removeGroup(0);
		
		// Group 0 is cleared just above because this runs before each menu display and would
		// otherwise stack duplicate items. The item ids 0 to 3 added here are the cases that
		// onOptionsItemSelected handles.
		switch(_listMode)
		{
			case NORMAL:
				if(!_member.IsDownloading())
				{
					m.add(0, 2, 0, getResources().getText(R.string.download_start))
						.setIcon(getResources().getDrawable(R.drawable.icon_download_start));
				}
				else 
				{
					m.add(0, 3, 0, getResources().getText(R.string.download_stop))
						.setIcon(getResources().getDrawable(R.drawable.icon_download_stop));
				}
				break;
				
			case EDIT:
				m.add(0, 0, 0, getResources().getText(R.string.check_all))
					.setIcon(getResources().getDrawable((_checkMode == CheckMode.CHECK) ? R.drawable.icon_check_on : R.drawable.icon_check_off));
				m.add(0, 1, 1, getResources().getText(R.string.delete))
					.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete));
				break;
		}
		
		return super.onPrepareOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Marks every row with the current _checkMode value, refreshes the views, then flips
	        // the mode.
	        case 0://전체선택 or 해제
	        	for(int i=0; i<_fileslistAdapter.getCount(); i++)
	        	{
	        		_fileslistAdapter.get_files().get(i).set_isDelete(_checkMode == CheckMode.CHECK ? "Y" : "N");
	        	}
	        	
	        	setDownloadStatus();
	        	_checkMode = _checkMode == CheckMode.CHECK ? CheckMode.UNCHECK : CheckMode.CHECK;
	        	break;
	            
	        case 1://삭제처리
	        	 _builder = new AlertDialog.Builder(this);
	       	   	 _builder.setTitle(getResources().getText(R.string.delete));
	       	   	 _builder.setMessage(getResources().getText(R.string.download_file_delete));
	       	   	 _builder.setPositiveButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
	       	   		public void onClick(DialogInterface dialog, int which) {
	       	   			// Same backward walk as the toolbar delete: Yes removes database rows,
	       	   			// files on disk and list entries, then rescans storage; No keeps the
	       	   			// files.
	       	   			for(int i=_member.get_files().size()-1; i>=0; i--)
	       	   			{
	       	   				if(_member.get_files().get(i).get_isDelete().equals("Y"))
	       	   				{
	       	   					_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(_member.get_files().get(i).get_idx()), _member.get_userid());
	       	   					java.io.File f = new java.io.File(_member.get_files().get(i).get_download_path(), _member.get_files().get(i).get_name());
	       	   					if(f.exists()) f.delete();
	       	   					_member.get_files().remove(i);
	       	   				}
	       	   			}	       	   			
	       	   			setDownloadStatus();
	       	   			MediaScannerConnection.scanFile(Download.this, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
	       	   			dialog.dismiss();
	                }
	        	 });
	       	   	 _builder.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
	       	   		public void onClick(DialogInterface dialog, int which) {
	       	   			for(int i=_member.get_files().size()-1; i>=0; i--)
	       	   			{
	       	   				if(_member.get_files().get(i).get_isDelete().equals("Y"))
	       	   				{
	       	   					_member.get_dbAdapter().delete(_member.get_userid() + "_" + String.valueOf(_member.get_files().get(i).get_idx()), _member.get_userid());	
	       	   					_member.get_files().remove(i);
	       	   				}
	       	   			}	       	   				
	       	   			setDownloadStatus();
	       	   			dialog.dismiss();
	                }
	       	   	 });
	           _builder.show();
	        	
	        	break;
	        	
	        case 2://다운로드 시작
	        	startDownload();
	        	break;
	        case 3://다운로드 정지	
	        	stopDownload();
	        	break;
	    }
	    
	    // Returns true for every item, including ids this switch does not handle.
	    return true;
	}
	
	/**
	 * Runs on the main thread, from onCreate and from the receiver's posted runnable.
	 */
	private void addFiles(final ArrayList<File> files){
		Log.i(Tag, "Add Files!!!");
		boolean bTost = true;
		for (final File f : files) {
			boolean checkForDuplicate = false;
 			// Duplicates are found by idx against the whole current list, including files added
 			// earlier in the same batch.
 			for (File ff : _member.get_files()) {
 				// 이미 목록에 있는 파일이면 추가하지 않고 알림
 		        if (f.get_idx() == ff.get_idx()) { 
 		        	checkForDuplicate = true;
 		        	// Shown through the handler, once the batch is added.
 		        	handler.post(new Runnable(){
 		        		public void run()
 		        		{
 		        			Toast.makeText(getApplicationContext(), 
 		        					"\"" + f.get_name() + "'\" 은 이미 파일 목록에 있습니다.", 
 		        					Toast.LENGTH_SHORT).show();
 		        		}
 		        	});
 		        	break;
 		        }
 			}
 			// A file is kept only if it is new, has a positive real size, has allow_transfer "1"
 			// and passes checkDownload(). It then gets the member's download folder, a database
 			// row and a list entry.
 			if ( checkForDuplicate == false && f.get_real_size() > 0  && f.get_allow_transfer().equals("1")&& f.checkDownload() )
 			{
 				f.set_download_path(_member.SD_DOWNLOAD());
 				_member.get_dbAdapter().insert(f, _member.get_userid());
 				_member.get_files().add(f);
 				
 				Log.i(Tag, "Added File Download Path : " + f.get_download_path());
 				Log.i(Tag, "Added File name : " + f.get_name());
 			}
			
 			// Set on the first file of any non-empty batch, whether or not that file was added; an
 			// empty batch leaves the flag untouched.
 			if (bTost){
 				_isFilesAddAfter = true;
 				bTost = false;
 			}	
		}
		setDownloadStatus();
	}
    
    public void playFile(String filepath, String filename) {
    	String ext;
    	int n = filename.lastIndexOf(".");
        
    	if (n != -1)
        {
    		ext = filename.substring(n + 1);
    		ext = ext.toLowerCase();
    		java.io.File f = new java.io.File(filepath, filename);
    		if (f.exists()) {    	    	
    	    	String filetype = "";	
    			// 동영상
    			
    			if (ext.equals("avi") || ext.equals("mpeg") || ext.equals("mp4") || ext.equals("skm") || ext.equals("mov")
    				|| ext.equals("mpg") || ext.equals("wmv") || ext.equals("mkv")) 
    			{
    				filetype = "video/*";
    			}
    			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png") || ext.equals("bmp"))
    			{
    				filetype = "image/*";
    			}
    			else if (ext.equals("txt") || ext.equals("doc") || ext.equals("ppt") || ext.equals("xls")
    					 || ext.equals("html") || ext.equals("html") || ext.equals("xml"))
    			{
    				filetype = "text/*";
    			}
    			else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("mp2") || ext.equals("wma"))
    			{
    				filetype = "audio/*";
    			}
    			
    			if (!filetype.equals("")) {
    				Intent intent = new Intent();
    				intent.setAction(android.content.Intent.ACTION_VIEW);
    				
    				try{
    					// A content URI that the viewing app may read, as the platform refuses
    					// file URIs between apps.
    					intent.setDataAndType(com.cydefen.ref.DownloadFileProvider.getUri(this, f), filetype);
    					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    					startActivity(intent);	
    				} catch ( ActivityNotFoundException e1 ) {
    					
    				}
    			}
    		}
    		else
    		{
    			AlertDialog.Builder ad = new AlertDialog.Builder(Download.this); 
                ad.setTitle(getResources().getText(R.string.notice));
                ad.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
               			   dialog.dismiss();
                       }
                });
                ad.setMessage(getResources().getText(R.string.not_file));
                ad.show();
    		}
    	}
    }
    
    /**
     * Wires four bottom tabs: Storage and Setting open with FLAG_ACTIVITY_SINGLE_TOP, MyPage opens
     * plainly, and Tab04 opens the url_homepage string through ACTION_VIEW.
     */
    private void setTabButton(){
    	
    	_btnTab01 = (LinearLayout) findViewById(R.id.Tab01);
    	_btnTab03 = (LinearLayout) findViewById(R.id.Tab03);
    	_btnTab04 = (LinearLayout) findViewById(R.id.Tab04);
    	_btnTab05 = (LinearLayout) findViewById(R.id.Tab05);

    	_btnTab01.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	Intent intent = new Intent(Download.this, Storage.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	startActivity(intent);
		    }
    	});	
    	_btnTab03.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	Intent intent = new Intent(Download.this, MyPage.class);
		    	startActivity(intent);
		    }
    	});	
    	_btnTab04.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	Uri uri = Uri.parse(Download.this.getResources().getText(R.string.url_homepage).toString());
 				
 			    startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    }
    	});	
    	_btnTab05.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	Intent intent = new Intent(Download.this, Setting.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	startActivity(intent);
		    }
    	});
    }
    
	/**
	 * Binder failures are printed and otherwise ignored, so the caller gets no sign that the start
	 * failed.
	 */
	private void startDownload(int index){
		try {
			_member.get_binder().start(index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts without a list position by passing -1 to the binder.
	 */
	private void startDownload(){
		startDownload(-1);
	}
	
	private void stopDownload(){
		try {
			_member.get_binder().stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the service whether this activity is showing: onResume passes true and onDestroy
	 * passes false.
	 */
	private void changeProgress(boolean isActivity){
		try {
			_member.get_binder().changeProgress(isActivity);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the status synchronously over the binder on the calling thread, then posts all view
	 * updates to the main thread. If the binder call fails, nothing changes on screen.
	 */
	private void setDownloadStatus(){
		DownloadStatus downloadStatus = null;
	    try {
			downloadStatus = _member.get_binder().getDownloadStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	    
	    if(downloadStatus!=null)
	    {
		    final int finish_count = downloadStatus.get_finish_count();
		    final int finish_max_count = downloadStatus.get_finish_max_count();
		    
		    final String total_size = downloadStatus.get_total_size();
		    final String total_max_size = downloadStatus.get_total_max_size();
		    final long   total_progress = downloadStatus.get_total_progress();
		    final long   total_max_progress = downloadStatus.get_total_max_progress();
		    
		    final String download_size = downloadStatus.get_download_size();
		    final String download_max_size = downloadStatus.get_download_max_size();
		    final long   download_progress = downloadStatus.get_download_progress();
		    final long   download_max_progress = downloadStatus.get_download_max_progress();
		    
		    handler.post(
	    		new Runnable(){
	    			public void run()
	    			{
	    				_tvStatus.setText("총 "+ String.valueOf(finish_count)  + " / " + String.valueOf(finish_max_count) + "건 전송완료");
	    		    	_tvTotalSize.setText(total_size +" / " + total_max_size);
	    		    	
	    		    	// Percent is floored, so 3 of 8 gives 37.5, shown as (37%); a zero maximum
	    		    	// shows (0%) in the text.
	    		    	int percent =  (int)Math.floor(((double)total_progress /  (double)total_max_progress) * 100);
	    		    	if(total_max_progress>0)
	    		    		_tvTotalPercent.setText("("+ String.valueOf(percent) + "%)");
	    		    	else
	    		    		_tvTotalPercent.setText("(0%)");
	    		    	
		    			_totalProgress.setMax(100);
		    			_totalProgress.setProgress(percent);
			    		
		    			// Redraws the list rows as well, so marks and per-file state follow each
		    			// status refresh.
		    			_fileslistAdapter.notifyDataSetChanged();
		    			
		    			percent =  (int)Math.floor(((double)download_progress /  (double)download_max_progress) * 100);
		    			if(download_max_progress>0)
		    				_tvFilePercent.setText("("+ String.valueOf(percent) + "%)");
		    			else
		    				_tvFilePercent.setText("(0%)");
		    			
			    		_fileProgress.setMax(100);
			    		_fileProgress.setProgress(percent);
		    			
			    		_tvFileSize.setText(download_size +" / " + download_max_size);
			    		
			    		_fileslistAdapter.notifyDataSetChanged();
	    			}
	    		}
	    	); 
		    
	    }
	}
	
	/**
	 * Called from the poller thread. Values are copied to final locals and the views are updated
	 * in a posted runnable, as in setDownloadStatus, with the speed text added.
	 */
	private void setDownloadProgress(DownloadProgress downloadProgress){
	    if(downloadProgress!=null)
	    {
	    	final String total_size = downloadProgress.get_total_size();
		    final String total_max_size = downloadProgress.get_total_max_size();
		    final long   total_progress = downloadProgress.get_total_progress();
		    final long   total_max_progress = downloadProgress.get_total_max_progress();
		    
		    final String download_size = downloadProgress.get_download_size();
		    final String download_max_size = downloadProgress.get_download_max_size();
		    final long   download_progress = downloadProgress.get_download_progress();
		    final long   download_max_progress = downloadProgress.get_download_max_progress();
		    
		    final String download_speed = downloadProgress.get_download_speed();
		    handler.post(
	    		new Runnable(){
	    			public void run()
	    			{
	    		    	_tvSpeed.setText(download_speed);
	    		    	
	    				int percent =  (int)Math.floor(((double)total_progress /  (double)total_max_progress) * 100);
	    		    	if(total_max_progress>0)
	    		    		_tvTotalPercent.setText("("+ String.valueOf(percent) + "%)");
	    		    	else
	    		    		_tvTotalPercent.setText("(0%)");
	    		    	
		    			_totalProgress.setMax(100);
		    			_totalProgress.setProgress(percent);
			    		
		    			_tvTotalSize.setText(total_size +" / " + total_max_size);
		    			
		    			percent =  (int)Math.floor(((double)download_progress /  (double)download_max_progress) * 100);
		    			if(download_max_progress>0)
		    				_tvFilePercent.setText("("+ String.valueOf(percent) + "%)");
		    			else
		    				_tvFilePercent.setText("(0%)");
		    			
			    		_fileProgress.setMax(100);
			    		_fileProgress.setProgress(percent);
			    		
			    		_tvFileSize.setText(download_size +" / " + download_max_size);
	    			}
	    		}
	    	); 
	    }
	}
	
	/**
	 * Waits up to five 500 ms sleeps, 2.5 seconds in all, for an earlier poller to clear its
	 * running flag. If the flag is still set after the fifth sleep, _member's downloading flag is
	 * cleared and no poller starts; otherwise a new thread runs DownloadProgressPoller.
	 */
	private void startDownloadProgress(){
		
		int i=0;
		
		while(_member.isDownloadProgressRunning() && i!=5){
			try {
				Thread.sleep(500);
				i++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(i==5)
		{
			_member.setDownloading(false);
		}
		else
		{
			Thread t = new Thread(DownloadProgressPoller);
			t.start();
		}
	}

	/**
	 * Free space in the download folder, computed as available blocks times block size. The cast
	 * comes before the multiply, so 2,000,000 blocks of 4,096 bytes gives 8,192,000,000 instead of
	 * overflowing int.
	 */
	private long getSDCardDataSize(){
		StatFs fs = new StatFs(_member.SD_DOWNLOAD());
		return (long)fs.getAvailableBlocks() * fs.getBlockSize();
	}
	
	/**
	 * Below 1024 the raw value is shown with cps, so 800 gives 800cps; otherwise it is divided by
	 * 1024 in integer arithmetic, so 512,000 gives 500Kcps.
	 */
	private String getDownloadSpeed(long size){
		 return  (size/1024) < 1 ?  Long.toString(size).concat("cps") :
			 String.valueOf(Math.round(size/1024)).concat("Kcps");
	}
}
