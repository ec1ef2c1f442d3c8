/*
 * Shows a web page in a full-screen WebView with JavaScript on, at an address built from a string
 * resource plus the "code" extra of the launching intent, with a progress dialog covering the
 * load. onCreate calls showDialog, which makes the platform call onCreateDialog to build the
 * dialog; the WebViewClient's onPageFinished removes it, so it stays until the page has loaded.
 */
package com.cydefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Board extends Activity{
    	
	WebView _webView;
	
	private ProgressDialog _pDialog;
	private final int LOADING_PROGRESS_BAR = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.board);
        
        showDialog(LOADING_PROGRESS_BAR);
        
        Intent intent	= getIntent();
        
        _webView   = (WebView) findViewById(R.id.webBoard);
        WebSettings webSettings = _webView.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
        // If the intent has no "code" extra, getStringExtra gives null and string concatenation
        // turns the address into one ending in "/null".
        _webView.loadUrl(getResources().getText(R.string.url_board) + "/" + intent.getStringExtra("code")); 
		_webView.setWebViewClient(new WebViewClient(){
			// 페이지 로딩 dismiss
			@Override
			public void onPageFinished(WebView view, String url){
				removeDialog(LOADING_PROGRESS_BAR);
			}
		});
    }
	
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
}
