package com.cydefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydefen.ref.ContentsListManager;
import com.cydefen.ref.Member;
import com.cydefen.ref.PurchaseListAdapter;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLType;

import org.jdom.Element;

public class Purchase extends Activity{
	private Member _member;
	
	private ContentsListManager _contentsListManager;
	private PurchaseListAdapter _purchaseListAdapter;
	
	private ListView _lvContents;
	private ImageButton _btnBack,_btnSelect,_btnDelete;
	private ProgressDialog _pDialog;
	private RelativeLayout _layout02;
	private boolean _isCopyright;

	private TextView _txtTitleSub;
	private final int LOADING_PROGRESS_BAR = 0;
	/**
	 * When true, the next press of Select marks every entry; each press flips it.
	 */
	private boolean _checkAll = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase);
        
        // The application object is the Member, which holds login state and the user id.
        _member = (Member)getApplication();
        if(!_member.IsLogin())
        {
        	Intent intent = new Intent(this, Login.class);
			intent.putExtra("type", "purchase");
			startActivity(intent);
			// Finishing here skips the else branch, so the receiver is never registered on this
			// path.
			finish();
        }
        else
        {
	        _lvContents = (ListView)findViewById(R.id.lstContents);
	        _lvContents.setDividerHeight(2);
	        _lvContents.setItemsCanFocus(true);
	        _lvContents.setFocusable(false);
	        
			_isCopyright = getIntent().getBooleanExtra("copyright", false);
			
			_txtTitleSub = (TextView)findViewById(R.id.txtTitleSub);
			_layout02 = (RelativeLayout)findViewById(R.id.Layout02);
			
			_btnSelect = (ImageButton)findViewById(R.id.btnSelect);
			_btnSelect.setOnClickListener(ButtonClickListener);
			
			_btnDelete = (ImageButton)findViewById(R.id.btnDelete);
			_btnDelete.setOnClickListener(ButtonClickListener);
			
			if(_isCopyright){
				_txtTitleSub.setText(getResources().getText(R.string.default_purchase_copyright));
				_contentsListManager = new ContentsListManager(this, XmlURLType.PURCHASE_LIST_COPYRIGHT);
				_layout02.setVisibility(View.GONE);
			}else{
				_txtTitleSub.setText(getResources().getText(R.string.default_purchase_normal));
				_contentsListManager = new ContentsListManager(this, XmlURLType.PURCHASE_LIST_NORMAL);
			}
			
			// The adapter gets the manager's own contents list, so entries added by setPurchase
			// appear once notifyDataSetChanged runs.
			_purchaseListAdapter = new PurchaseListAdapter(this, R.layout.contents_list, _contentsListManager.getContents());
			_lvContents.setAdapter(_purchaseListAdapter);
			
			registerForContextMenu(_lvContents);
			
			_lvContents.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					com.cydefen.ref.Content item = _contentsListManager.getContents().get(position);
					
					// An idx of 0 counts as a post that does not exist, so a toast is shown
					// instead of opening Content.
					if(item.getIdx() == 0)
					{
						Toast toast=Toast.makeText(getApplicationContext(), "존재하지 않는 게시물 입니다.", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						Intent intent = new Intent(Purchase.this, Content.class);
						// idx travels as a String extra, not a long.
						intent.putExtra("idx", Long.toString(item.getIdx()));
						
						startActivity(intent);
					}
				}
	        });
			
			_lvContents.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent, View view, 
						 int position, long id) {
					com.cydefen.ref.Content item = _contentsListManager.getContents().get(position);
					
					Toast toast=Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT);
					toast.show();
					
					// Returning true consumes the long press, so the context menu registered above
					// does not open on it.
					return true;
				}
	        });
			
			_btnBack = (ImageButton)findViewById(R.id.btnBack);
	        _btnBack.setOnClickListener(ButtonClickListener);
	        
	        IntentFilter intentFilter = new IntentFilter();
			 // The action name is prefixed with getApp(), and onReceive checks the same string
			 // before finishing.
			 intentFilter.addAction(_member.getApp()+"PURCHASE_ACTIVITY_FINISH");
			 registerReceiver(_receiver,intentFilter);
	        
	        setListBind();
 		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is only registered when the user was logged in
		try {
			unregisterReceiver(_receiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	private void setListBind()
	{
		// showDialog builds the dialog through onCreateDialog. removeDialog later discards it, so
		// each load gets a fresh ProgressDialog.
		this.showDialog(LOADING_PROGRESS_BAR);
		Thread thread = new Thread(new Runnable()
		{
			public void run() {
				// Runs on the worker thread and fills the shared contents list. The adapter is
				// told only afterwards, on the main thread.
				_contentsListManager.setPurchase(_isCopyright,_member.get_userid());
				
				handler.post(new Runnable(){
					public void run() {
						_purchaseListAdapter.notifyDataSetChanged();
						
						removeDialog(LOADING_PROGRESS_BAR);
						
						// An empty result leaves the list blank and shows a toast saying there are
						// no received items.
						if(_purchaseListAdapter.getCount() == 0)
						{
							Toast toast=Toast.makeText(getApplicationContext(), "받으신 자료가 없습니다.", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});
			}
		});
		
		thread.start();
	}
	
    private BroadcastReceiver _receiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	 
    		String action = intent.getAction();
    		
    		if(action.equals(_member.getApp()+"PURCHASE_ACTIVITY_FINISH")){
    				finish();
   	    	}
    	}
	};
	
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog;
		
		switch(id) {
			case LOADING_PROGRESS_BAR:
				_pDialog = new ProgressDialog(this);
				_pDialog.setMessage(getResources().getText(R.string.loding));

				dialog = _pDialog;
				
				break;
				
			default:
				// Other ids fall through to Activity, whose default returns null.
				dialog = super.onCreateDialog(id);
				break;
			
		}
		
		return dialog;
	}
	
	Handler handler = new Handler();
	
	View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnBack:
					finish();
				break;	
				
				case R.id.btnSelect:
					for(com.cydefen.ref.Content con:_purchaseListAdapter.getContents()){
						// Marking sets the description to "DELETE", and clearing sets it to "".
						// Delete counts and removes entries by this value.
						con.setDiscription((_checkAll?"DELETE":""));
					}
					
					// The icon is swapped to show what the next press will do. After marking all,
					// it shows "select clear".
					if(_checkAll){
						_checkAll = false;
						_btnSelect.setImageDrawable(getResources().getDrawable(R.drawable.btn_selectclear));
					}else{
						_checkAll = true;
						_btnSelect.setImageDrawable(getResources().getDrawable(R.drawable.btn_selectall));
					}
					
					_purchaseListAdapter.notifyDataSetChanged();
				break;
				
				case R.id.btnDelete:
					int deleteCount = 0;
					
					for(com.cydefen.ref.Content con:_purchaseListAdapter.getContents()){
						if(con.getDiscription().equals("DELETE")){
							deleteCount++;
						}
					}
					
					// With no marked entries, only a toast is shown and no confirmation dialog
					// opens.
					if(deleteCount == 0){
						Toast.makeText(getApplicationContext(), R.string.delete_not_file, Toast.LENGTH_SHORT).show();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(Purchase.this);
					
				    	builder.setTitle(getResources().getText(R.string.notice));
				    	builder.setMessage(R.string.confirm_delete_download_file);
				    	
					    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    		@Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			dialog.dismiss();
				    		}
				    	});
					    
					    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				    		@Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			// The work starts only when the user confirms. Cancel just
				    			// dismisses the dialog.
				    			delete();
				    		}
				    	});
				    	builder.show();
					}
				break;
			}
		}
	};
	
	/**
	 * Sends the deletions from a worker thread, as the platform refuses the network on the main
	 * thread; each answer and the list change are handed to the main thread.
	 */
	private void delete(){
		this.showDialog(LOADING_PROGRESS_BAR);
		// One XmlURL is reused for every request. Its params are cleared before each entry, so
		// each request carries a single log key.
		final XmlURL _xml = new XmlURL(Purchase.this, XmlURLType.PURCHASE_DELETE_NORMAL);
		Thread thread = new Thread(new Runnable()
		{
			public void run() {
						// Walks the adapter from the last index down to 0 and sends one request
						// per marked entry.
						for(int i = _purchaseListAdapter.getCount()-1;i>=0;i--){
							final com.cydefen.ref.Content con = (com.cydefen.ref.Content)_purchaseListAdapter.getItem(i);
							
							if(con.getDiscription().equals("DELETE")){
								_xml.removeXmlURLParamAll();
								_xml.addXmlURLParam(con.get_log_pk());
								
								// The answer is fetched here on the worker thread. Only its root
								// is handed to the main thread.
								final Element root = _xml.getRootElement();
								
								handler.post(new Runnable(){
									public void run() {
								// A "code" of "1" counts as success and removes the entry from the
								// shared list. Any other code shows the server's "message" text in
								// a toast.
								if(!root.getChildText("code").equals("1")){
									Toast.makeText(getApplicationContext(), root.getChildText("message"), Toast.LENGTH_SHORT).show();
								}else{
									_purchaseListAdapter.getContents().remove(con);
								}
									}
								});
							}
						}
						
				// This is posted to the same handler after every per-entry post, so it runs after
				// them on the main thread. It refreshes the list once and dismisses the progress
				// dialog.
				handler.post(new Runnable(){
					public void run() {
						_purchaseListAdapter.notifyDataSetChanged();
						
						removeDialog(LOADING_PROGRESS_BAR);
					}
				});
				
			}
		});
		
		thread.start();
	}
}
