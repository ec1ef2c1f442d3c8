/*
 * Builds request URLs and fetches and parses the XML answers with JDOM. setXmlURL picks a base
 * address from a string resource by XmlURLType and clears earlier state, the addXmlURLParam
 * methods queue path segments and name=value pairs, and getFullXmlURL joins them. Every fetch
 * method calls getFullXmlURL at call time, so setXmlURL comes first and the additions before the
 * fetch. Fetches run on the calling thread; on a malformed URL, I/O error or, when parsing, an XML
 * error, they post a failure toast through handler and return null.
 */
package com.cydefen.ref;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cydefen.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XmlURL {
	private final String Tag = "XmlURL";
	/**
	 * Base address from a string resource; it stays null after the one-argument constructor until
	 * setXmlURL runs, and getFullXmlURL then throws NullPointerException at _path.concat.
	 */
	private String _path;
	private Context _context;
	/**
	 * _paths holds segments already prefixed with "/"; _params holds "name=value" strings. Both
	 * keep insertion order and are cleared together by removeXmlURLParamAll.
	 */
	private ArrayList<String> _params, _paths;
	/**
	 * Bound to the main looper, so a fetch made on any thread, even a worker that made this
	 * object, posts its toast to the main thread. Only what == 0 does anything.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
				Toast.makeText(_context, R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	public XmlURL(Context context){
		_context = context;
		_params = new ArrayList<String>();
		_paths = new ArrayList<String>();
	}
	
	/**
	 * Equal to the first constructor followed by setXmlURL(type), so parameters can be added at
	 * once.
	 */
	public XmlURL(Context context, XmlURLType type){
		_context = context;
		_params = new ArrayList<String>();
		_paths = new ArrayList<String>();
		setXmlURL(type);
	}
	
	/**
	 * Clearing comes first so an object reused for another request sends none of the previous
	 * segments or parameters. HOME_PAGE reads a url_ resource, not an xml_ one; a type with no
	 * case here leaves _path as it was.
	 */
	public void setXmlURL(XmlURLType type){
		removeXmlURLParamAll();
		switch(type){
			case LIST:
				_path = _context.getResources().getString(R.string.xml_list);
				break;
			
			case LIST_SEARCH:
				_path = _context.getResources().getString(R.string.xml_list_search);
				break;
				
			case VIEW:
				_path = _context.getResources().getString(R.string.xml_view);
				break;
			
			case MYINFO:
				_path = _context.getResources().getString(R.string.xml_myinfo);
				break;
				
			case LOGIN:
				_path = _context.getResources().getString(R.string.xml_login);
				break;
				
			case CATEGORY:
				_path = _context.getResources().getString(R.string.xml_category);
				break;
			
			case PURCHASE_CHECK:
				_path = _context.getResources().getString(R.string.xml_purchase_chkeck);
				break;
				
			case PURCHASE_OK:
				_path = _context.getResources().getString(R.string.xml_purchase_ok);
				break;
				
			case PURCHASE_LIST_NORMAL:
				_path = _context.getResources().getString(R.string.xml_purchase_list_normal);
				break;
				
			case PURCHASE_LIST_COPYRIGHT:
				_path = _context.getResources().getString(R.string.xml_purchase_list_copyright);
				break;
				
			case HOME_PAGE:
				_path = _context.getResources().getString(R.string.url_homepage);
				break;
			
			case INSPECTION:
				_path = _context.getResources().getString(R.string.xml_inspection);
				break;
				
			case VERSION:
				_path = _context.getResources().getString(R.string.xml_version);
				break;
			
			case PURCHASE_DELETE_NORMAL:
				_path = _context.getResources().getString(R.string.xml_purchase_delete_nomal);
				break;
				
			case NOTICE:
				_path = _context.getResources().getString(R.string.xml_notice);
				break;
			
			case SCRAP_LIST:
				_path = _context.getResources().getString(R.string.xml_scrap_list);
				break;
			
			case COUPON_LIST:
				_path = _context.getResources().getString(R.string.xml_coupon_list);
				break;
				
			case DOMAIN:
				_path =  _context.getResources().getString(R.string.xml_domain);
				break;
				
			case DOWNLOAD_CHECK:
				_path =  _context.getResources().getString(R.string.xml_download_check);
				break;
			
			case DOWNLOAD_CHECK_COPYRIGHT:
				_path =  _context.getResources().getString(R.string.xml_download_check_copyright);
				break;
				
			case DOWNLOAD_END:
				_path =  _context.getResources().getString(R.string.xml_download_end);
				break;
				
			case DOWNLOAD_END_COPYRIGHT:
				_path =  _context.getResources().getString(R.string.xml_download_end_copyright);
				break;
				
			case PURCHASE_COUPON_OK:
				_path =  _context.getResources().getString(R.string.xml_purchase_coupon_ok);
				break;
				
			case DOWNLOAD_END_COUPON:
				_path =  _context.getResources().getString(R.string.xml_download_end_coupon);
				break;
		}
	}
	
	public String getXmlURL(){
		return _path;
	}
	
	/**
	 * Paths always come before parameters whatever order the add calls were made in; the first
	 * parameter gets "?" and later ones "&". With base B, segments "a" and "b", and params uid=7
	 * then keyword=z, the result is B/a/b?uid=7&keyword=z. Names and values are joined exactly as
	 * given.
	 */
	public String getFullXmlURL(){
		String fullPath = "";
		
		for(String path : _paths){
			fullPath = fullPath.concat(path);
		}
		
		int paramCount = 0;
		for(String param : _params){
			fullPath = fullPath.concat(paramCount == 0 ? "?" : "&");
			fullPath = fullPath.concat(param);			
			paramCount++;
		}
		
		return _path.concat(fullPath);
	}
	
	/**
	 * Adds a path segment, not a query parameter: "x" is stored as "/x".
	 */
	public void addXmlURLParam(String path){
		//---------- XML URL에 path를 추가한다 ----------
		_paths.add("/".concat(path));
	}
	
	/**
	 * Each XmlURLParamType constant has a case giving its field name. Adding the same type twice
	 * keeps both entries, and both are sent; a null value throws NullPointerException in concat.
	 */
	public void addXmlURLParam(XmlURLParamType type, String value){
		//---------- XML URL에 파라미터를 추가한다 ----------
		String param = "";
		
		switch (type) {
		case UID:
			param = "uid";
			break;
			
		case DOWNSIZE:
			param = "downsize";
			break;
			
		case FILEINFO:
			param = "fileinfo";
			break;
			
		case STARTSIZE:
			param = "startsize";
			break;
			
		case FILENAME:
			param = "filename";
			break;
		
		case BOARDNO:
			param = "boardno";
			break;
			
		case START_SIZE:
			param = "start_size";
			break;
			
		case END_SIZE:
			param = "end_size";
			break;
			
		case DO_DOWSIZE:
			param = "do_downsize";
			break;
			
		case SPEED:
			param = "speed";
			break;
			
		case FIXMODE:
			param = "fixmode";
			break;
			
		case IP:
			param = "ip";
			break;
			
		case FILELIST:
			param = "filelist";
			break;
			
		case INSERT_ID:
			param = "insert_id";
			break;
		case KEYWORD:
			param = "keyword";
			break;
		}		
		
		_params.add(param.concat("=").concat(value));
	}
	
	/**
	 * Removes only the first entry whose text before "=" equals paramName; e.g. with uid=7 and
	 * keyword=z, "keyword" stops at count 1 and removes keyword=z. If nothing matches, count ends
	 * equal to the list size and remove throws IndexOutOfBoundsException.
	 */
	public void removeXmlURLParam(String paramName){
		//---------- XML URL에 파라미터를 삭제한다 ----------
		int count = 0;
		for(String param : _params){
			if(paramName.equals(param.split("=")[0])){
				break;
			}
			count++;
		}
		
		_params.remove(count);
	}
	
	/**
	 * The index follows the order the parameters were added in; path segments aren't counted.
	 */
	public void removeXmlURLParam(int paramIndex){
		//---------- XML URL에 파라미터를 삭제한다 ----------
		_params.remove(paramIndex);
	}
	
	/**
	 * Clears the path segments as well as the query parameters.
	 */
	public void removeXmlURLParamAll(){
		//---------- XML URL에 파라미터를 전부 삭제한다 ----------
		_params.removeAll(_params);
		_paths.removeAll(_paths);
	}
	
	/**
	 * Called before each build so the parser doesn't load external general or parameter entities
	 * that a response names.
	 */
	private void disableExternalEntities(SAXBuilder saxBuild){
		//---------- 외부 엔티티 로딩을 막는다 ----------
		saxBuild.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuild.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	
	/**
	 * Opens but doesn't send: the connection is set up for a form-encoded body, and
	 * setDoOutput(true) makes an HTTP request a POST once the caller writes to it. Returns null
	 * after the toast if the URL is malformed or opening fails.
	 */
	public URLConnection getPostDataURLConnection(){
		//---------- Connection 데이터를 가져온다 ----------
		
		URL url = null;
		URLConnection urlConnection = null;
		try {
			url = new URL(getFullXmlURL());
			urlConnection = url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
		
		return urlConnection;
	}
	
	public Element getRootElement(String postData){
		//---------- XML Root 데이터(Element)를 가져온다 ----------
		
		URL url = null;
		URLConnection urlConnection = null;
		OutputStreamWriter wr = null;
		InputStream in = null;
		Document document = null;
		Element rootElement = null;
		SAXBuilder saxBuild = new SAXBuilder();
		disableExternalEntities(saxBuild);
		
		try {
			url = new URL(getFullXmlURL());
			urlConnection = url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			// The body must be written and flushed before getInputStream, which sends the request
			// and reads the answer; the text is encoded in the platform default charset.
			wr = new OutputStreamWriter(urlConnection.getOutputStream());
			wr.write(postData);
			wr.flush();
			
			in = urlConnection.getInputStream();
			document = saxBuild.build(in);
			rootElement = document.getRootElement();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (JDOMException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} finally {
			// The body's writer and the answer's stream are closed on every way out.
			try {
				if (wr != null) wr.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// rootElement is still null after any caught failure, which the toast has already
		// reported.
		return rootElement;
	}
	
	public Element getRootElement(){
		//---------- XML Root 데이터를 가져온다 ----------
		Document document = null;
		Element rootElement = null;
		SAXBuilder saxBuild = new SAXBuilder();
		disableExternalEntities(saxBuild);
		
		try {
			// JDOM opens the URL itself here, so the request carries no body.
			document = saxBuild.build(new URL(getFullXmlURL()));
			rootElement = document.getRootElement();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (JDOMException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
		
		return rootElement;
	}
	
	public Element getRootElementChild(String name){
		//---------- XML Root의 단일 자식 데이터(Element)를 가져온다 ----------
		Document document = null;
		Element rootElement = null;	
		SAXBuilder saxBuild = new SAXBuilder();
		disableExternalEntities(saxBuild);
		
		try {
			document = saxBuild.build(new URL(getFullXmlURL()));
			rootElement = document.getRootElement();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			// Failures return early so rootElement is never null at getChild.
			return null;
		} catch (JDOMException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return null;
		}
		
		// getChild gives the first child with this name or null when there is none, so null here
		// can mean either a failed fetch or a missing child.
		return rootElement.getChild(name);
	}
	
	public List<Element> getRootElementChildren(String name){
		//---------- XML Root의 복수 자식 데이터(Element)를 가져온다 ----------
		Document document = null;
		Element rootElement = null;	
		SAXBuilder saxBuild = new SAXBuilder();
		disableExternalEntities(saxBuild);
		
		try {
			document = saxBuild.build(new URL(getFullXmlURL()));
			rootElement = document.getRootElement();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			handler.sendEmptyMessage(0);
			return null;
		} catch (JDOMException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return null;
		}
		
		// A root without such children yields an empty list, not null; null comes only from the
		// failed fetches above.
		return rootElement.getChildren(name);
	}
}
