/*
 * Shows the logged-in member's saved content list and lets the user open or preview its items.
 * onCreate builds a ContentsListManager for the scrap list and an adapter over its contents, then
 * calls setListBind, which fills the list on a worker thread and posts back to the UI thread to
 * refresh the adapter and dismiss the loading dialog. A tap opens the Content screen for the
 * item's idx unless the adult check blocks it, and a long press shows the item's title. A receiver
 * registered in onCreate and removed in onDestroy closes the screen when the app-prefixed finish
 * action is broadcast.
 */
package com.cydefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cydefen.ref.ContentsListAdapter;
import com.cydefen.ref.ContentsListManager;
import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURLType;

public class Scrap extends Activity{
	private ListView _lvContents;
	private ContentsListAdapter _scrapListAdapter;
	private ProgressDialog _pDialog;
	/**
	 * Dialog id shared by showDialog, removeDialog and the switch in onCreateDialog; all three
	 * must use the same value.
	 */
	private final int LOADING_PROGRESS_BAR = 0;
	private ImageButton _btnBack;
	private BroadcastReceiver _receiver;
	
	private ContentsListManager		_contentsListManager;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted to it from
	 * the loader thread run on the UI thread.
	 */
	Handler handler = new Handler();
	private Member _member;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scrap);
        
        _member = (Member)getApplication();
        _lvContents = (ListView)findViewById(R.id.lstContents);
        _lvContents.setDividerHeight(2);	// Height
        _lvContents.setItemsCanFocus(true);
        
        _contentsListManager = new ContentsListManager(this, XmlURLType.SCRAP_LIST);
        // The adapter gets the list returned by getContents() now; the later refresh only calls
        // notifyDataSetChanged, so it depends on setScrap filling the list the adapter was given.
        _scrapListAdapter = new ContentsListAdapter(this, R.layout.contents_list, _contentsListManager.getContents() );
        
        _lvContents.setAdapter(_scrapListAdapter);
        
        registerForContextMenu(_lvContents); 
        
        // Set Button
        _btnBack = (ImageButton)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Scrap.this.finish();				
			}
		});
        
        _lvContents.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position is used as an index into the manager's list, the same source the
				// adapter displays.
				com.cydefen.ref.Content objItem = _contentsListManager.getContents().get(position);
				
				// Check in level of adult
				if( _member.get_adult().equals("1") == false && objItem.getFlagAdult().equals("1") == true )
				{
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.adult_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent in = new Intent(Scrap.this, Content.class);
				in.putExtra("idx", Long.toString(objItem.getIdx()));
				Scrap.this.startActivity(in);
			}
        });
        
        _lvContents.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				com.cydefen.ref.Content objItem = _contentsListManager.getContents().get(position);
				
				Toast.makeText(getApplicationContext(), objItem.getTitle(), Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so the context menu registered above
				// does not open for it.
				return true;
			}
        });
        
        
        _receiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				// The action name is prefixed with getApp(), matching the filter built below.
				if( intent.getAction().equals(_member.getApp() + "SCRAP_ACTIVITY_FINISH") ){
					Scrap.this.finish();
				}				
			}
        };
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(_member.getApp() + "SCRAP_ACTIVITY_FINISH");
        registerReceiver(_receiver, iFilter);
        
        this.setListBind();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(_receiver);
	}
    
    private void setListBind()
	{
    	// The dialog is shown before the worker starts and is removed only in the runnable posted
    	// when loading ends.
    	showDialog(LOADING_PROGRESS_BAR);
    	Thread bindfile = new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread so filling the list does not block the UI thread.
				_contentsListManager.setScrap(_member.get_userid());
				handler.post(new Runnable() {
					public void run() {
						// Adapter and dialog calls must run on the UI thread, which is why they
						// are posted through the handler.
						_scrapListAdapter.notifyDataSetChanged();
						Scrap.this.removeDialog(LOADING_PROGRESS_BAR);
						
						// With an empty result the list stays blank, so a toast tells the user
						// there are no saved items.
						if( _scrapListAdapter.getCount() == 0 )					
							Toast.makeText(getApplicationContext(), "찜하신 자료가 없습니다.", Toast.LENGTH_SHORT).show();
					}
				});				
			}			
    	});
    	bindfile.start();
	}
    
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {                        
        case LOADING_PROGRESS_BAR  :
            // A new dialog is created on each request because removeDialog discards the previous
            // one.
            _pDialog = new ProgressDialog(this);
            _pDialog.setMessage(getResources().getText(R.string.loding));
            dialog = _pDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
}
