/*
 * Shows one board entry and sends purchase and coupon requests for its files. onCreate wires the
 * buttons and starts a worker thread that loads the entry through ContentManager; the result is
 * posted to the main-thread handler, which fills the labels, the description WebView and _files,
 * and sets _isCopyright. The download and coupon buttons send requests through the shared _xmlURL
 * on worker threads and build their answer dialogs on the main thread. Each successful path ends
 * in moveDownload, which opens Download with _files, and then finish(). A registered receiver
 * rewrites the size and point labels until onDestroy.
 */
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydefen.ref.ContentManager;
import com.cydefen.ref.File;
import com.cydefen.ref.Member;
import com.cydefen.ref.XmlURL;
import com.cydefen.ref.XmlURLParamType;
import com.cydefen.ref.XmlURLType;

import java.util.ArrayList;

import org.jdom.Element;

public class Content extends Activity {
	
	private final String	Tag	= "Content";
	
	/**
	 * Created in setDataBind for the "idx" extra and filled by setContent on the bind thread.
	 */
	private ContentManager	_contentManager;
	private Member 			_member;
	/**
	 * Reassigned by each request path before its worker thread reads it; the purchase path
	 * replaces it again for the per-file requests.
	 */
	private XmlURL 			_xmlURL;
	
	/**
	 * Null until the bind runnable posts its result; the file list, download and coupon handlers
	 * all read it, and moveDownload passes it to the Download screen.
	 */
	private ArrayList<File>		_files;
	
	private TextView _tvTitle;
	private TextView _tvPeriod;
	private TextView _tvNickname;
	private TextView _tvGrade;
	private TextView _tvPoint;
	private WebView _webContent;
	private ImageButton _btnList;
	private ImageButton _btnDownload;
	private ImageButton _btnFileView;
	private ImageButton _btnCoupon;
	
	private ImageView _imgCopy;
	private ImageView _imgAdult;
	
	
	private ProgressDialog		_pDialog;

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	private final int LOADING_PROGRESS_BAR = 0;	

	private boolean				_isCopyright	= false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it from worker threads
	 * run on the main thread, where views and dialogs may be touched.
	 */
	Handler handler		= new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content);
        
        // Removed only by CustomWebViewClient, once the description page has finished loading.
        showDialog(LOADING_PROGRESS_BAR);
        
        // The cast requires the application object to be a Member; it supplies login state, the
        // user id and the prefix used in every broadcast action here.
        _member		 = (Member) getApplication();

        _tvTitle     = (TextView) findViewById(R.id.txtTitle);
        _tvPeriod    = (TextView) findViewById(R.id.txtPeriod);
        _tvNickname  = (TextView) findViewById(R.id.txtNickname);
        _tvGrade     = (TextView) findViewById(R.id.txtGrade);
        _tvPoint     = (TextView) findViewById(R.id.txtPoint);
        _webContent  = (WebView)  findViewById(R.id.webContent);

        _btnList     	= (ImageButton)    findViewById(R.id.btnList);
        _imgCopy     	= (ImageView)      findViewById(R.id.imgCopy);
        _imgAdult     	= (ImageView)      findViewById(R.id.imgAdult);
        _btnDownload    = (ImageButton)    findViewById(R.id.btnDownload);
        _btnFileView 	= (ImageButton)    findViewById(R.id.btnFileView);
        _btnCoupon		= (ImageButton)	   findViewById(R.id.btnCoupon);
        
        
        // Its "idx" extra is the board number used for binding, the purchase check and the coupon
        // request.
        Intent intent	= getIntent();


        _btnList.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { finish(); }
		});

        _btnFileView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Dialog dgFiles = new FileListDialog(Content.this, _files);
				dgFiles.setTitle(getResources().getText(R.string.file_list));
				dgFiles.show();
			}
		});

        _btnDownload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// When not logged in, Login is opened with type "content" and this screen stays
				// open underneath.
				if(!_member.IsLogin())
				{
					// 로그인 페이지 이동
					Intent intent = new Intent(Content.this, Login.class);
					intent.putExtra("type", "content");
					startActivity(intent);
				}
				else
				{
					if(_isCopyright)
					{
						int idx	= 0;
						String filelist	= "";
						
						for(final File file : _files)
						{
							if(file.checkDownload() && file.get_copyright_idx().equals("1") && file.get_allow_transfer().equals("1"))
							{
								if(idx > 0)
									filelist	= filelist.concat("@@");
								
								filelist	= filelist.concat(String.valueOf(file.get_idx()));
								
								idx++;
							}
						}						

						
						// With no chargeable file nothing is requested and the download screen
						// opens at once.
						if(idx > 0)
						{
							_xmlURL	= new XmlURL(Content.this, XmlURLType.PURCHASE_CHECK);
							_xmlURL.removeXmlURLParamAll();
							_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
							_xmlURL.addXmlURLParam(XmlURLParamType.BOARDNO, intent.getStringExtra("idx"));
							_xmlURL.addXmlURLParam(XmlURLParamType.FILELIST, filelist);
							
							// The check is fetched on a worker thread, as the platform refuses the
							// network on the main thread; its answer is shown on the main thread.
							final String tempList = filelist;
							new Thread(new Runnable() {
							public void run() {
								// root is final so the posted runnable can read it; the try below
								// covers reading its children and building the dialog.
								final Element root	= _xmlURL.getRootElement();
							handler.post(new Runnable() {
							public void run() {
							try
							{
								AlertDialog.Builder adlg = new AlertDialog.Builder(Content.this);
								adlg.setTitle("컨텐츠 구매");
								adlg.setMessage(root.getChildText("message"));
								// Indices the server reports as free, split on "@@" like the
								// request list; if the freelist child is absent, getChildText
								// returns null and the catch shows the connection-failure toast.
								final String[] freelist	= root.getChildText("freelist").split("@@");
								// Code "1" offers a purchase on OK, code "2" opens the download
								// screen on OK without buying, and any other code shows the
								// message with a single OK button.
								if(root.getChildText("code").equals("1"))
								{	
									adlg.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int which) {
										
											// Bought on a worker thread; dialogs and the move to the
											// download screen are handed to the main thread.
											new Thread(new Runnable() {
											public void run() {
											try
											{
												// A fresh PURCHASE_OK request object replaces the
												// shared field; its parameters are cleared and
												// refilled for each file.
												_xmlURL	= new XmlURL(Content.this, XmlURLType.PURCHASE_OK);
												
												// Each chargeable file is bought in its own request;
												// the first answer with code "0" shows its message
												// and returns, so later files are not requested and
												// the download screen is not opened.
												for(int idx = 0; idx < _files.size(); idx++)
												{
													File file = _files.get(idx);
													
													// A file counts as free when its index matches a
													// freelist entry after trimming, e.g. " 15" matches
													// file 15; for files that fail the two tests the
													// else breaks at once, and the condition below
													// rejects those files anyway.
													boolean isPurchased	= false;
													for(String free : freelist)
													{
														if(file.checkDownload() && file.get_copyright_idx().equals("1"))
														{
															Log.i(Tag, "freelist : " + free + ", file idx : " + file.get_idx());
															if(free.trim().equals(String.valueOf(file.get_idx())))
															{
																isPurchased	= true;
																Log.i(Tag, "Purchased : " + file.get_idx());
																break;
															}
														}
														else
															break;
													}													

													if(file.checkDownload() && file.get_copyright_idx().equals("1") && file.get_allow_transfer().equals("1") && !isPurchased)
													{
														_xmlURL.removeXmlURLParamAll();
														_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
														_xmlURL.addXmlURLParam(XmlURLParamType.DOWNSIZE, String.valueOf(file.get_real_size()));
														_xmlURL.addXmlURLParam(XmlURLParamType.FILEINFO, String.format("%s-%d-%d", _member.get_userid(), file.get_parent_idx(), file.get_idx()));
														_xmlURL.addXmlURLParam(XmlURLParamType.STARTSIZE, "0");
														_xmlURL.addXmlURLParam(XmlURLParamType.FILENAME, file.get_save_name());
														_xmlURL.addXmlURLParam(XmlURLParamType.BOARDNO, String.format("3-%d-1", file.get_parent_idx()));
														// tempList is the whole chargeable list from the
														// check, sent unchanged with every per-file request.
														_xmlURL.addXmlURLParam(XmlURLParamType.FILELIST, tempList);
														
														final Element root = _xmlURL.getRootElement();
														// A "0" answer stops the purchase: its message is
														// shown on the main thread and the loop is
														// abandoned.
														if(root.getChildText("code").equals("0"))
														{
															handler.post(new Runnable() {
															public void run() {
															AlertDialog.Builder adlg = new AlertDialog.Builder(Content.this);
															adlg.setTitle("컨텐츠 구매");
															adlg.setMessage(root.getChildText("message"));
															adlg.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																}
															});													
															adlg.show();
															}
															});
															
															return;
														}
													}
												}
												
												// Reached only when no per-file request answered
												// "0": dismisses the purchase dialog, opens the
												// download screen and closes this one, all on the
												// main thread.
												handler.post(new Runnable() {
												public void run() {
												dialog.dismiss();
												
												moveDownload();
												finish();
												}
												});
											}
											catch(Exception e)
											{
												// Any exception from a per-file request or its
												// parsing ends the loop here, and the toast is
												// posted to the main thread.
												handler.post(new Runnable() {
												public void run() {
												Toast.makeText(getApplicationContext(), R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
												}
												});
												e.printStackTrace();	
											}
											}
											}).start();
										}
									});
									
									adlg.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										
											dialog.dismiss();

										}
									});
								}
								else if(root.getChildText("code").equals("2"))
								{
									// Opens the download screen without any purchase request.
									adlg.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											dialog.dismiss();
											moveDownload();
											finish();
										}
									});
									
									adlg.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										
											dialog.dismiss();
										}
									});									
								}
								else
								{
									// Other codes only show the server message.
									adlg.setNeutralButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										
											dialog.dismiss();
										}
									});
								}
								adlg.show();
							}
							catch(Exception e)
							{
								Toast.makeText(getApplicationContext(), R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							}
							});
							}
							}).start();
						}
						else
						{
							moveDownload();
							finish();
						}
					}
					else
					{
						moveDownload();
						finish();
					}						
				}
			}
		});

        _btnCoupon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { 

				// Same login check as the download button.
				if(!_member.IsLogin())
				{
					// 로그인 페이지 이동
					Intent intent = new Intent(Content.this, Login.class);
					intent.putExtra("type", "content");
					startActivity(intent);
				}
				else
				{
					_xmlURL	= new XmlURL(Content.this, XmlURLType.PURCHASE_COUPON_OK);
					_xmlURL.removeXmlURLParamAll();
					_xmlURL.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
					_xmlURL.addXmlURLParam(XmlURLParamType.BOARDNO, intent.getStringExtra("idx"));
					
					// Fetched on a worker thread, as the platform refuses the network on the main
					// thread; the answer is shown on the main thread.
					new Thread(new Runnable() {
					public void run() {
						final Element root	= _xmlURL.getRootElement();
					handler.post(new Runnable() {
					public void run() {
					try
					{
						AlertDialog.Builder adlg = new AlertDialog.Builder(Content.this);
						adlg.setTitle("쿠폰 구매");
						adlg.setMessage(root.getChildText("message"));
						if(root.getChildText("code").equals("1"))
						{
							adlg.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									for(int idx = 0; idx < _files.size(); idx++)
									{
										File file = _files.get(idx);
										file.set_copyright_idx("2");
									}
									
									moveDownload();
									finish();
									dialog.dismiss();
								}
							});
						
							adlg.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});							
						}
						else if(root.getChildText("code").equals("2"))
						{
							adlg.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									for(int idx = 0; idx < _files.size(); idx++)
									{
										File file = _files.get(idx);
										file.set_copyright_idx("2");
									}
									
									moveDownload();
									finish();
									dialog.dismiss();
								}
							});
							
							adlg.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
						else
						{
							adlg.setNeutralButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
						adlg.show();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
					}
					}
					});
					}
					}).start();
				}
			}
		});
        
        // Must run after the views are looked up, since the runnable it posts writes to them.
        setDataBind(this, intent.getStringExtra("idx"));
        
        // The action is the Member's app prefix plus a fixed suffix, the same pattern moveDownload
        // uses for the actions it sends.
        IntentFilter filter = new IntentFilter();
        filter.addAction(_member.getApp() + "DOWNLOAD_INFO_UPDATE");
        registerReceiver(_receiver, filter);
    }
    
	@Override
	protected void onDestroy(){
		super.onDestroy();		
		// Pairs with registerReceiver in onCreate; leaving it registered would keep this destroyed
		// activity referenced by the system.
		unregisterReceiver(_receiver);
	}
    

	/**
	 * Called by the platform on the first showDialog for an id; removeDialog discards the
	 * instance, so a later showDialog builds a new one.
	 */
	@Override
	public Dialog onCreateDialog(int id){
		switch(id)
		{
			case LOADING_PROGRESS_BAR:				
				_pDialog	= new ProgressDialog(this);
				_pDialog.setMessage(this.getResources().getText(R.string.loding));
				return _pDialog;
				
			default:
				return super.onCreateDialog(id);
		}
	}    
    
    /**
     * Builds the manager on the main thread and runs ContentBind on a new thread, so setContent
     * runs off the main thread.
     */
    private void setDataBind(Context c, String idx) {

    	_contentManager	= new ContentManager(_member, c, idx);

    	Thread t = new Thread(ContentBind);
    	t.start();
    }

	/**
	 * Loads the entry off the main thread, then posts all view updates through handler; a null
	 * entry closes the activity without touching the views.
	 */
	Runnable ContentBind = new Runnable() {
        public void run() {
        	_contentManager.setContent();
        
        	final com.cydefen.ref.Content content = _contentManager.get_content();
        	if(content == null)
        		finish();
        	else
        	{
        		handler.post(new Runnable()
        		{        			
        			public void run() {
        				
        				// This client removes the loading dialog when the description page
        				// finishes.
        				_webContent.setWebViewClient(new CustomWebViewClient());
        				_webContent.getSettings().setSupportZoom(true);
        				// The cache is cleared and disabled so each opening loads the description
        				// afresh.
        				_webContent.clearCache(true);
        				_webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        				// A null description becomes empty so the replace calls below always have
        				// a string.
        				String discription	= "";
        				if(content.getDiscription() != null)
        					discription	= content.getDiscription();

        				// Every "width" and "height" in all-lower or all-upper case is stripped
        				// before img tags get width 100%, otherwise the inserted width would be
        				// stripped too; e.g. <img width="640" src=x> becomes <img width="100%"
        				// ="640" src=x>.
        				discription	= discription.replace("width", "");
        				discription	= discription.replace("WIDTH", "");
        				discription	= discription.replace("height", "");
        				discription	= discription.replace("HEIGHT", "");
        				discription	= discription.replace("<img ", "<img width=\"100%\" ");
        				discription	= discription.replace("<IMG ", "<img width=\"100%\" ");
        				
        				// The fixed base URL lets relative links and images in the description
        				// resolve.
        				_webContent.loadDataWithBaseURL("http://mobile.filehost.example", discription, "text/html", "utf-8", null);
        				Log.i(Tag, discription);
        				
        				if(content.getFlagCopyright().equals("1"))
        				{	
        					_imgCopy.setVisibility(View.VISIBLE);
        					_btnCoupon.setVisibility(View.GONE);
        					_isCopyright	= true;
        					
        					Log.i(Tag, "This content is copyright!!!!!");
        				}
        				
        				if(content.getFlagAdult().equals("1"))
        				{	
        					_imgAdult.setVisibility(View.VISIBLE);
        				}

        				// The size is divided by 1024^3, i.e. read as bytes and shown in GiB; e.g.
        				// 7,516,192,768 gives 7.0, which is at least 6.0, so the coupon button is
        				// hidden.
        				if(content.getRealSize() > 0)
        				{
        					double realSize	= content.getRealSize() / Math.pow(1024, 3);
        					if(realSize >= 6.0)
        					{	// 6GB 이상인 경우 쿠폰 버튼 숨김
        						_btnCoupon.setVisibility(View.GONE);
        					}       				
        					
        					Log.i(Tag, String.format("RealSize / 1024 / 1024 / 1024 : %f", realSize));
        				}
        				

        				// Grades "0", "1" and empty show no star; other numbers show one less than
        				// stored, e.g. "4" shows " x 3"; a non-numeric grade falls back to no
        				// star.
        				if(content.getGrade().equals("0") || content.getGrade().equals("1") || content.getGrade().equals(""))
        				{
        					ImageView imgStar	= (ImageView) findViewById(R.id.imgStar);
        					imgStar.setVisibility(View.GONE);
        					_tvGrade.setText("평가없음");
        				}
        				else
        				{
        					try
        					{
        						int nGrade	= Integer.parseInt(content.getGrade());
        						nGrade	= nGrade - 1;
        						_tvGrade.setText(" x " + String.valueOf(nGrade));
        					}
        					catch(Exception e)
        					{
               					ImageView imgStar	= (ImageView) findViewById(R.id.imgStar);
               					imgStar.setVisibility(View.GONE);
               					_tvGrade.setText("평가없음");
        					}
        				}
        				
        				// Assigned here on the main thread, so the file list, download and coupon
        				// handlers only see files after this runnable has run.
        				_files   = _contentManager.get_files();
        				
        				_tvTitle.setText(content.getTitle()); 
        				_tvNickname.setText(content.getExpired());
        				
        				// Sums over downloadable, transfer-allowed files; size gets grouping and
        				// an MB suffix, e.g. 1536 shows "1,536MB", and points a P suffix.
        				long point	= 0;
        				long size	= 0;

        				for(final File file : _files)
        				{
        					if(file.checkDownload() && file.get_allow_transfer().equals("1"))
        					{
        						size	+= file.get_size();
        						point	+= file.get_point();
        					}
        				}        				
        				
        				_tvPoint.setText(String.format("%,d", point) + "P");
        				_tvPeriod.setText(String.format("%,d", size) + "MB");
        			}
        		});
        	}
        }
	};
	
	/**
	 * Set on _webContent in the bind runnable; removing the dialog here ends the loading state
	 * begun in onCreate.
	 */
	public class CustomWebViewClient extends WebViewClient 
	{		
		// 페이지 로딩 dismiss
		@Override
		public void onPageFinished(WebView view, String url){
			removeDialog(LOADING_PROGRESS_BAR);
		}
	}
	
	/**
	 * Sends finish broadcasts to four other screens, opens Download with the files, and also
	 * broadcasts the files on DOWNLOAD_DATASET_UPDATE limited to this package for receivers of
	 * that action; callers always finish() right after.
	 */
	private void moveDownload() {
		
		sendBroadcast(new Intent(_member.getApp() + "MYPAGE_ACTIVITY_FINISH"));
		sendBroadcast(new Intent(_member.getApp() + "SCRAP_ACTIVITY_FINISH"));
		sendBroadcast(new Intent(_member.getApp() + "COUPON_ACTIVITY_FINISH"));
		sendBroadcast(new Intent(_member.getApp() + "PURCHASE_ACTIVITY_FINISH"));
		
		// 다운로드 이동
		Intent intent = new Intent(this, Download.class);
		intent.putParcelableArrayListExtra("files", _files);
		// SINGLE_TOP reuses a Download instance already at the top of the stack instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);				
		
		Intent updateIntent = new Intent(_member.getApp() + "DOWNLOAD_DATASET_UPDATE");
		updateIntent.setPackage(getPackageName());
		updateIntent.putParcelableArrayListExtra("files", _files);
		sendBroadcast(updateIntent);
	}
	
    /**
     * Replaces the size and point labels with the already formatted strings in the "size" and
     * "point" extras; registered without a handler, it runs on the main thread.
     */
    BroadcastReceiver _receiver = new BroadcastReceiver() { 

        @Override
        public void onReceive(Context context, Intent intent) { 

            if ( intent.getAction().equals(_member.getApp() + "DOWNLOAD_INFO_UPDATE") ) {
               
            	_tvPeriod.setText(intent.getStringExtra("size"));
	       		_tvPoint.setText(intent.getStringExtra("point"));            	
            }
        }
    }; 	
}
