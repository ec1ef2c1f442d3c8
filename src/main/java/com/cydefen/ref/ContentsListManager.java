/*
 * Fetches content lists from XML services and collects them as Content rows for the list screens.
 * addContents picks the plain list or search URL and records the total count for paging.
 * setPurchase, setScrap and setCoupon use whatever URL type the XmlURL holds, which is the
 * constructor's unless addContents changed it. Each parsed row reaches _contents through a
 * main-thread post, so counts read on a worker thread right after a load may not include it yet;
 * clear() empties the list between loads.
 */
package com.cydefen.ref;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ContentsListManager
{
	private XmlURL _xml = null;
	private int _totalRecord = 0;
	private Context _context;
	private ArrayList<Content> _contents;
	public ContentsListManager(Context context,XmlURLType xmlUrlType)
	{
		_context = context;
		_contents = new ArrayList<Content>();
		_xml = new XmlURL(_context,xmlUrlType);
	}
	@SuppressWarnings("unchecked")
	public void addContents(String page_code1, String page_code2, String search_word, int level_page_no, int page_size,String userID)
	{
		try
		{
			_xml.removeXmlURLParamAll();
			// An empty search word selects the LIST URL with uid, code1, a fixed "0" and the page
			// number; otherwise LIST_SEARCH also sends the keyword, the user id again and the page
			// size.
			if(search_word.equals(""))
			{
				_xml.setXmlURL(XmlURLType.LIST);
				_xml.addXmlURLParam(XmlURLParamType.UID, userID);
				_xml.addXmlURLParam(page_code1);
				_xml.addXmlURLParam("0");
				_xml.addXmlURLParam(Integer.toString(level_page_no));
			}
			else
			{
				_xml.setXmlURL(XmlURLType.LIST_SEARCH);
				_xml.addXmlURLParam(XmlURLParamType.UID, userID);
				_xml.addXmlURLParam(XmlURLParamType.KEYWORD, search_word);
				_xml.addXmlURLParam(page_code1);
				_xml.addXmlURLParam(userID);
				_xml.addXmlURLParam(Integer.toString(level_page_no));
				_xml.addXmlURLParam(Integer.toString(page_size));
			}
			Element root = _xml.getRootElement();
			String totalCount = root.getChildTextTrim("total_count");
			// A missing or empty total_count keeps the previous total, so isListMoreView still
			// compares against the last known value.
			if(totalCount!=null && !totalCount.equals(""))
			{
				_totalRecord = Integer.parseInt(totalCount);
			}
			List<Element> list = root.getChildren("content");
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element e = it.next();
				Content content = new Content();
				content.setTitle(delHtmlTag(e.getChildText("title")));
				// A non-numeric idx throws and ends the loop; rows already posted stay and the
				// later ones are lost.
				content.setIdx(Integer.parseInt(e.getChildText("idx")));
				content.setFlagCopyright(e.getChildText("flag_copyright"));
				content.setDataSize(e.getChildText("data_size"));
				content.setFlagAdult(e.getChildText("flag_adult"));
				content.setSubCategory(e.getChildText("category_sub"));
				content.setGrade(e.getChildText("score"));
				content.setUsergrade(e.getChildText("seller_grade"));
				content.setNickname(e.getChildText("seller_nick"));
			
				add(content);
			}
		
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void setPurchase(boolean copyright_flag,String userID)
	{
		try
		{
			_xml.removeXmlURLParamAll();
			_xml.addXmlURLParam(userID);
			_xml.addXmlURLParam(XmlURLParamType.UID, userID);
			List<Element> list = _xml.getRootElementChildren("content");
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element e = it.next();
				Content content = new Content();
				content.setTitle(delHtmlTag(e.getChildText("title")));
				
				// A missing or empty idx becomes 0 here instead of failing the parse.
				if(e.getChildText("idx")==null||e.getChildText("idx").equals(""))
					content.setIdx(0);
				else
					content.setIdx(Integer.parseInt(e.getChildText("idx")));
				content.setFlagCopyright(copyright_flag?"1":"0");
				// Size and download date are joined with " | " and stored as the data size text.
				String datasize = e.getChildText("data_size") + " | " + e.getChildText("download_date");
				if(copyright_flag)
					content.setExpireHour("잔여횟수 : "+e.getChildText("remaining_count"));
				else
				{
					content.setUsergrade(e.getChildText("seller_grade"));
					content.setNickname(e.getChildText("seller_nick"));
					content.set_log_pk(e.getChildText("log_pk"));
				}
				content.setDataSize(datasize);
				add(content);
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void setScrap(String userID)
	{
		try
		{
			_xml.removeXmlURLParamAll();
			_xml.addXmlURLParam(userID);
			_xml.addXmlURLParam(XmlURLParamType.UID, userID);
			List<Element> list = _xml.getRootElementChildren("content");
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element e = it.next();
				Content content = new Content();
				content.setTitle(delHtmlTag(e.getChildText("title")));
				content.setIdx(Integer.parseInt(e.getChildText("idx")));
				content.setFlagCopyright(e.getChildText("flag_copyright"));
				content.setDataSize(e.getChildText("data_size"));
				content.setFlagAdult(e.getChildText("flag_adult"));
				content.setSubCategory(e.getChildText("category_sub"));
				content.setGrade(e.getChildText("score"));
				content.setUsergrade(e.getChildText("seller_grade"));
				content.setNickname(e.getChildText("seller_nick"));
				add(content);
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setCoupon(String userID)
	{
		try
		{
			_xml.removeXmlURLParamAll();
			_xml.addXmlURLParam(userID);
			_xml.addXmlURLParam(XmlURLParamType.UID, userID);
			List<Element> list = _xml.getRootElementChildren("content");
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element e = it.next();
				Content content = new Content();
				content.setTitle(delHtmlTag(e.getChildText("title")));
				content.setIdx(Integer.parseInt(e.getChildText("idx")));
				// String.format writes a missing child as the text "null"; for example, a missing
				// gubun gives "<date> | null | <use_count>".
				String desc = String.format("%s | %s | %s", e.getChildText("date"),e.getChildText("gubun"),e.getChildText("use_count"));
				content.setDiscription(desc);
				add(content);
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * The loaders run on worker threads while a ListView shows this list, so each item joins it
	 * on the main thread, before the screen's own posted refresh.
	 */
	private void add(final Content content)
	{
		new Handler(_context.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				_contents.add(content);
			}
		});
	}

	private String delHtmlTag(String param)
	{
		// Same tag stripping as in ContentManager: tag-shaped text is removed, then the result is
		// trimmed.
		final Pattern p = Pattern.compile("\\<(\\/?)(\\w*)([^<>]*)>"); // tags 
		return p.matcher(param).replaceAll("").trim();
	}
	
	public ArrayList<Content> getContents()
	{
		return _contents;
	}
	public void clear()
	{
		_contents.clear();
	}
	public int getTotalRecordCount()
	{
		return _totalRecord;
	}
	public int getContentsListCount()
	{
		return _contents.size();
	}
	public boolean isListMoreView()
	{
		// True while fewer rows are held than the server total; for example, a total of 45 with 20
		// loaded reports more.
		if(_totalRecord > _contents.size())
			return true;
		else
			return false;
		
	}
}
