/*
 * Shows a paged list of contents filtered by category or by a search query. On creation it fetches
 * the categories as XML on a worker thread, selects the first one and loads page 1 through the
 * contents manager, whose list the adapter and the click handlers share. The footer button loads
 * the next page. Picking a category or submitting a search resets the page to 1 and clears the
 * manager before reloading. Every load shows a progress dialog, fetches off the main thread and
 * posts back through the shared handler to refresh the adapter, the footer and the dialog.
 */
package com.cydefen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydefen.ref.BaseActivity;
import com.cydefen.ref.ContentsListAdapter;
import com.cydefen.ref.ContentsListManager;
import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Storage extends BaseActivity  {
	private XmlURL _xmlURL;
	
	private ContentsListManager _contentsManager;
	private Member _member;
	
	private ListView _lvContents;
	private TextView _tvListCount;
	ImageButton _btnCategory; 
	ImageButton _btnSearch; 
	ImageButton _btnMore;
	
	private View _viewFooter;
	/**
	 * Code of the selected category sent with every list fetch; empty until the category fetch
	 * sets it to the first code.
	 */
	private String _code1 = "";
	/**
	 * Number of rows requested per page on each fetch.
	 */
	private final int _pageSize = 20;
	/**
	 * Always empty; sent as the second code of every fetch.
	 */
	private final String _code2= "";
	private ContentsListAdapter _contentsAdapter; 
	/**
	 * Page numbers start at 1; the footer button raises this before each load, while a category
	 * change or search sets it back to 1.
	 */
	private int _page = 1;
	private String _searchText = "";
	private ProgressDialog _pDialog;
	/**
	 * Category codes and their display names share each index; both stay null if the category
	 * fetch fails, and the category button then only shows a toast.
	 */
	private CharSequence[] _code1s = null;
	private CharSequence[] _code1s_name = null;
	private BroadcastReceiver _receiver;

	
	/**
	 * Id passed to showDialog and removeDialog, which onCreateDialog turns into the progress
	 * dialog.
	 */
	private final int LOADING_PROGRESS_BAR = 0;
	
	private LinearLayout _btnTab02;
	private LinearLayout _btnTab03;
	private LinearLayout _btnTab04;
	private LinearLayout _btnTab05;
	
	private AlertDialog.Builder _builder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.storege);		
		_member = (Member)getApplication();
		
		setTabButton();
		
		_btnCategory = (ImageButton)findViewById(R.id.btnCategory);
		_btnSearch = (ImageButton)findViewById(R.id.btnSearch); 
		_lvContents = (ListView)findViewById(R.id.lstContents);		
		_tvListCount= (TextView)findViewById(R.id.txtStorageCount);
		
		_lvContents.setDividerHeight(2);
		
		// The footer is added before setAdapter, which older platform versions require for footer
		// views.
		_viewFooter = getLayoutInflater().inflate(R.layout.contents_more, null, false);	
		_lvContents.addFooterView(_viewFooter);
		
		// The adapter gets the manager's contents list, and the click handlers below index into
		// that same list by position.
		_contentsManager = new ContentsListManager(this, XmlURLType.LIST);		
		_contentsAdapter = new   ContentsListAdapter(this,       		 
				   R.layout.contents_list, 
				  _contentsManager.getContents()															); 		
		
		_lvContents.setAdapter(_contentsAdapter);			
		setCategoryBind();
		
		_lvContents.setOnItemClickListener(new OnItemClickListener() {        
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	        	com.cydefen.ref.Content content = _contentsManager.getContents().get(position);
	        	
	        	// Adult content needs both a login and an adult flag of "1": a logged-out user
	        	// gets the login toast first, and a logged-in user without the flag gets the adult
	        	// failure toast.
	        	if(!_member.IsLogin() && content.getFlagAdult().equals("1")) {
	        		Toast.makeText(getApplicationContext(), getResources().getText(R.string.do_login), Toast.LENGTH_SHORT).show();
	    		} else if(!_member.get_adult().equals("1") && content.getFlagAdult().equals("1")) {
	    			Toast.makeText(getApplicationContext(), getResources().getText(R.string.adult_fail), Toast.LENGTH_SHORT).show();
	    		} else {	    	  		
	    			Intent intent = new Intent(Storage.this, Content.class);
	    			// The content id is passed on as a string extra named idx.
	    			intent.putExtra("idx", Long.toString(content.getIdx()));
	    			startActivity(intent);
	    		}
	        }
	    });
		
		_lvContents.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				com.cydefen.ref.Content content = _contentsManager.getContents().get(position);
			 	Toast.makeText(getApplicationContext(), content.getTitle(), Toast.LENGTH_SHORT).show();
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
				
		_btnSearch.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {							
				onSearchRequested();							
			}
		});			
		
		_btnCategory.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Categories are null until the background fetch finishes.
				if(_code1s != null) {
					int i = 0;					
					int select = 0;
					// Finds the selected code so the dialog preselects it; if no code matches, the
					// first entry stays selected.
					for(i = 0; i < _code1s.length; i++) {
						if(_code1s[i].equals(_code1)) {
							select = i;
							break;
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Storage.this);
					builder.setTitle(R.string.storage_category);
					builder.setSingleChoiceItems(_code1s_name, select, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							// The category code "F_12" gets the same login and adult checks as
							// adult content; the dialog just closes and the selection stays
							// unchanged.
							if(!_member.IsLogin() && _code1s[which].toString().equals("F_12")) {
								Toast.makeText(getApplicationContext(), getResources().getText(R.string.do_login), Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							} else if(!_member.get_adult().equals("1") && _code1s[which].toString().equals("F_12")) {
								Toast.makeText(getApplicationContext(), getResources().getText(R.string.adult_fail), Toast.LENGTH_SHORT).show();
					    		dialog.dismiss();
							} else {					    
					    		// Switching category resets the page and drops any search text, so
					    		// the new list starts fresh from page 1.
					    		_page = 1;					    		
					    		_code1 = _code1s[which].toString(); 
								_tvListCount.setText("(" + _code1s_name[which] + ")");
								_searchText = "";
								
					        	dialog.dismiss();
					        	
						    	// Clearing first keeps rows from the old category out of the
						    	// reloaded list.
						    	_contentsManager.clear();						    	
						    	setListBind(_page);
							}					    	
					    }
					});
					
					AlertDialog ad = builder.create();
					ad.show();				
				} else {
					Toast.makeText(getApplicationContext(), R.string.storage_not_category, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		_btnMore = (ImageButton)_viewFooter.findViewById(R.id.bntListMore);
		_btnMore.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {		
				// Pre-increment: the first press after a fresh load requests page 2.
				setListBind(++_page);
			}			
		});
		
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				// The action name is prefixed with the member's app value, so only broadcasts
				// built the same way close this screen.
				if(intent.getAction().equals(_member.getApp() + "ACTIVITY_FINISH")) {
					finish();					
				}				
			}
		};
		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(_member.getApp() + "ACTIVITY_FINISH");
        // Registered for the screen's lifetime; onDestroy unregisters it.
        registerReceiver(_receiver, intentFilter);  
        
        noticeCheck();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(_receiver != null) 
			unregisterReceiver(_receiver);
	}

	@Override 
	public Dialog onCreateDialog(int id) { 
		Dialog dialog; 

		switch(id) { 
		// onCreateDialog runs when showDialog is called for an id that has no dialog yet;
		// setListBind calls removeDialog after each load, so the next load builds a fresh progress
		// dialog.
		case LOADING_PROGRESS_BAR:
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
	
	@Override 
	protected void onNewIntent(Intent intent) 
	{ 
		// Search queries arrive here as ACTION_SEARCH intents; other intents are ignored.
		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
			// Any view's window token will do to hide the keyboard left open by the search box.
			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
			im.hideSoftInputFromWindow(_btnCategory.getWindowToken(), 0);
			// The raw query is stored; getSearchText encodes it when a fetch runs.
			_searchText = intent.getStringExtra(SearchManager.QUERY);
			_page = 1;
			_contentsManager.clear();
			setListBind(_page);
		}
	}	
	
	@Override
	public boolean onSearchRequested() {		
		return super.onSearchRequested();
	}
	
	
	/**
	 * Fetches the categories on a worker thread, as the platform refuses the network on the main
	 * thread; the URL is taken first, since noticeCheck reuses _xmlURL.
	 */
	private void setCategoryBind() {
		_xmlURL = new XmlURL(this, XmlURLType.CATEGORY);
		_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
		final String url = _xmlURL.getFullXmlURL();
		new Thread(new Runnable() {
		public void run() {
		try {

			ArrayList<CharSequence> name = new ArrayList<CharSequence>();
			ArrayList<CharSequence> code = new ArrayList<CharSequence>();
		    
			SAXBuilder saxBuild = new SAXBuilder();			
			// Do not resolve external entities from the downloaded XML
			saxBuild.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuild.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxBuild.build(new URL(url));
			Element root = doc.getRootElement();
		    // Each category element gives a display name from its text and a code from its code
		    // attribute, added at the same index of the two lists.
		    List<?> list = root.getChildren("category");	    
			
		    Iterator<?> it =  list.iterator();
		    while (it.hasNext()) {
		    	Element element = (Element) it.next();
		    	name.add(element.getText()); 
		    	code.add(element.getAttributeValue("code")); 
		    }
		    
		    // When the XML has no category elements both arrays are empty: no list load starts,
		    // and the category dialog opens with no choices.
		    _code1s= code.toArray(new CharSequence[code.size()]);
		    _code1s_name= name.toArray(new CharSequence[name.size()]);
		    if(_code1s.length > 0) {
		    	_code1 = _code1s[0].toString();		    	
		    	// The label and the first list load touch views, so they are posted to the main
		    	// thread.
		    	handler.post(new Runnable() {
		    		public void run() {
		    	_tvListCount.setText("(" + _code1s_name[0] + ")");
			    setListBind(_page);
		    		}
		    	});
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}					
		}
		}).start();
	}

	private void setListBind(final int page) {
		// The progress dialog stays up until the posted runnable removes it.
		showDialog(LOADING_PROGRESS_BAR);
		  
		new Thread(new Runnable() {
		     public void run() {
		    	 // The page is the final parameter rather than _page, so a later change to _page
		    	 // does not alter this request; the user id is sent only when logged in, otherwise
		    	 // "0".
		    	 _contentsManager.addContents(_code1, _code2, getSearchText(), page
						, _pageSize, _member.IsLogin() ? _member.get_userid() :  "0");
		    	 
		         handler.post(new Runnable() {
					public void run() {										
						// Adapter, footer and dialog are all updated on the main thread after the
						// fetch returns.
						_contentsAdapter.notifyDataSetChanged();
						setListInfo();
						removeDialog(LOADING_PROGRESS_BAR);
						
						// A count of zero after the load means nothing matched, so a no-result
						// toast is shown.
						if(_contentsAdapter.getCount() == 0) {
							Toast.makeText(getApplicationContext(), R.string.storage_not_result, Toast.LENGTH_LONG).show();
						}
					}
				});
		     }
		 }).start();
	}
	
	
	
	private String getSearchText() {
		// URL-encodes the query for the request URL; an empty query encodes to an empty string.
		return URLEncoder.encode(_searchText);					
	}
	
	/**
	 * handleMessage does nothing; the handler is only used to post runnables, and since the field
	 * is set while the activity is built on the main thread, they run there.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
	    }
	};
	
	private void setListInfo() {							
		// The count checks keep the footer from being added twice or removed when it is absent.
		if(_contentsManager.isListMoreView()) {
			if(_lvContents.getFooterViewsCount() == 0) 
				_lvContents.addFooterView(_viewFooter);
		} else {
			if(_lvContents.getFooterViewsCount() > 0) 
				_lvContents.removeFooterView(_viewFooter);
		}
	}
	
	private void setTabButton() {
		_btnTab02 = (LinearLayout)findViewById(R.id.Tab02);
		_btnTab03 = (LinearLayout)findViewById(R.id.Tab03);
		_btnTab04 = (LinearLayout)findViewById(R.id.Tab04);
		_btnTab05 = (LinearLayout)findViewById(R.id.Tab05);
		
		_btnTab02.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(Storage.this, Download.class);
				// SINGLE_TOP reuses that screen when it is already on top instead of stacking a
				// copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});	
		
		_btnTab03.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Storage.this, MyPage.class);				
				startActivity(intent);
			}
		});
		
		_btnTab04.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				// Opens the homepage address from resources in whatever app handles ACTION_VIEW.
				Uri uri = Uri.parse(getResources().getText(R.string.url_homepage).toString());				
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		_btnTab05.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Storage.this, Setting.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fetches the notice on a worker thread and shows it on the main thread.
	 */
	private void noticeCheck() {
		// Reassigns the shared _xmlURL, so the URL string is taken before the thread starts.
		_xmlURL = new XmlURL(this, XmlURLType.NOTICE);
		_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
		final String url = _xmlURL.getFullXmlURL();
		new Thread(new Runnable() {
		public void run() {
		try {
			SAXBuilder saxBuild = new SAXBuilder();			
			// Do not resolve external entities from the downloaded XML
			saxBuild.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuild.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxBuild.build(new URL(url));
			// Declared final so the posted runnable can read the title and message.
			final Element root = doc.getRootElement();		    
		    final String code = root.getChildText("code");
		    
		    // The notice shows only when the server code is greater than the stored one: with
		    // server "5" and stored "3" it shows, pressing OK stores "5", and the next check sees
		    // 5 > 5 as false.
		    if(Integer.parseInt(code) > Integer.parseInt(_member.getNotice())) {
		    	handler.post(new Runnable() {
		    		public void run() {
		    	_builder = new AlertDialog.Builder(Storage.this);
			 	_builder.setTitle(root.getChildText("title"));
			 	_builder.setMessage(root.getChildText("message"));
			 	_builder.setNeutralButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
			 	    public void onClick(DialogInterface dialog, int which) {			
			 	    	_member.setNotice(code);
			 	    	dialog.dismiss();
			 	    }
			 	});
			 	
			 	_builder.show();
		    		}
		    	});
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		}).start();
	}
}
