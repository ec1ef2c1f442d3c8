/*
 * Loads one content's detail from the VIEW XML service and turns it into a Content plus File
 * objects. setContent queries by index and user id and copies the content fields. It then builds
 * each file, decrypting its protocol and server text when flagged and splitting FTP server data
 * into connection fields, with a Cryp built once in the constructor from the member's key. If no
 * file is marked done, a toast is posted and the content becomes null, so callers must check
 * get_content() after setContent().
 */
package com.cydefen.ref;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.cydefen.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ContentManager
{
	private final String Tag = "ContentManager";
	private Context _context;
	private String _idx;
	private Content _content;
	private ArrayList<File> _files;
	private ArrayList<Comment> _comments;
	private XmlURL _xml = null;
	private Member _member;
	public ContentManager(Member m, Context context, String idx)
	{
		_context = context;
		_idx = idx;
		_content = new Content();
		_files = new ArrayList<File>();
		_comments = new ArrayList<Comment>();
		_member = m;
		_xml = new XmlURL(_context,XmlURLType.VIEW);
		try
		{
			// If building the Cryp throws, the exception is printed and _cryp stays null; the
			// decrypt calls below then fail inside their own catch, which keeps the encoded text.
			_cryp = new Cryp(_member.getCrypKey());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setContent()
	{
		try
		{
			_xml.removeXmlURLParamAll();
			_xml.addXmlURLParam(_idx);
			_xml.addXmlURLParam(XmlURLParamType.UID, _member.get_userid());
			Element e = _xml.getRootElementChild("content");
			if(e!=null)
			{
				_content.setTitle(delHtmlTag(e.getChildText("title")));
				_content.setIdx(Long.parseLong(_idx));
				_content.setFlagCopyright(e.getChildText("flag_copyright"));
				_content.setFlagAdult(e.getChildText("flag_adult"));
				_content.setDataSize(e.getChildText("data_size"));
				_content.setPoint(e.getChildText("packet"));
				_content.setExpired(e.getChildText("expire"));
				_content.setGrade(e.getChildText("seller_grade"));
				_content.setDiscription(e.getChildText("description"));
				
				List<Element> list_file = e.getChild("files").getChildren("file");
				if(list_file!=null)
				{
					boolean is_done = false;
					Iterator<Element> it = list_file.iterator();
					while(it.hasNext())
					{
						Element e_file = it.next();
						File file = new File();
						file.set_idx(Integer.parseInt(e_file.getChildText("idx").trim()));
						file.set_parent_idx(Long.parseLong(_idx));
						file.set_name(e_file.getChildText("name").trim());
						file.set_save_name(e_file.getChildText("name_save").trim());
						file.set_real_size(Long.parseLong(e_file.getChildText("size").trim()));
						file.set_copyright_idx(e_file.getChildText("copyright"));
						file.set_seller_uid(e_file.getChildText("up_uid").trim());
						
						// 전송권한 보유 확인
						file.set_allow_transfer(e_file.getChildText("allow_transfer").trim());
						if(!file.get_allow_transfer().equals("1")) // 전송권한없는 경우 다운로드 하지 못함.
						{
							file.setCheckDownload(false);
						}
						// Each file's size is added to the content's total; for example, two files
						// of 100 and 250 leave getRealSize at 350.
						_content.setRealSize(_content.getRealSize()+file.get_real_size());
						
						// Any failure in this block sets the point to 0; fields set before the
						// failure keep their values and the later ones stay unset.
						try
						{
							file.set_point(Integer.parseInt(e_file.getChildText("packet_n").trim()));
							file.set_size(Long.parseLong(e_file.getChildText("data_size_n").trim()));
							file.set_point_unit(e_file.getChild("packet_n").getAttributeValue("unit"));
							file.set_size_unit(e_file.getChild("data_size_n").getAttributeValue("unit"));
							// Formats with locale grouping and appends the unit attribute; for
							// example, size 1234567 with unit "KB" gives "1,234,567KB" in an
							// English locale.
							file.set_size_view(String.format("%,d",file.get_size())+file.get_size_unit());
							file.set_point_view(String.format("%,d",file.get_point())+file.get_point_unit());
						}
						catch(Exception e1)
						{
							file.set_point(0);
						}
						
						String protocol = e_file.getChildText("protocol");
						if(e_file.getChild("protocol").getAttributeValue("encode").equals("1"))
						{
							try
							{
								protocol = _cryp.decrypt(protocol);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						file.set_protocol(protocol);

						String server = e_file.getChildText("server");
						if(e_file.getChild("server").getAttributeValue("encode").equals("1"))
						{
							try
							{
								server = _cryp.decrypt(server);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						if(protocol.equals("http"))
						{
							file.set_ip(server);
						}
						else if(protocol.equals("ftp"))
						{
							// The FTP server text must split on "|" into exactly five parts, in
							// order ip, port, id, password and path; any other count leaves these
							// fields unset.
							String [] server_info = server.split("\\|");
							if(server_info.length == 5)
							{
					    		file.set_ip(server_info[0]);
					    		file.set_port(server_info[1]);
					    		file.set_id(server_info[2]);
					    		file.set_pwd(server_info[3]);
								file.set_server_path(server_info[4]);
							}
						}
						
						// One file with is_done "1" is enough to keep the content; an empty file
						// list also leaves is_done false.
						if(e_file.getChildText("is_done").trim().equals("1"))
						{
							if(!is_done)
							{
								is_done = true;
							}
						}
						_files.add(file);
					}
					if(!is_done)
					{
						new Handler(_context.getMainLooper()).post(new Runnable()
						{
							// This gets executed on the UI thread so it can safely modify Views
							@Override
							public void run()
							{
								Toast.makeText(_context, _context.getResources().getText(R.string.upload_not_done), Toast.LENGTH_SHORT).show();
							}
						});
						// A null content tells callers that the upload is not finished; the files
						// already added to _files remain.
						_content = null;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private Cryp _cryp;
	private String delHtmlTag(String param)
	{
		// Removes anything shaped like a tag with no angle brackets inside, then trims; for
		// example, "<b>New</b> file " becomes "New file".
		final Pattern p = Pattern.compile("\\<(\\/?)(\\w*)([^<>]*)>"); // tags 
		return p.matcher(param).replaceAll("").trim();
	}
	
	public Content get_content()
	{
		return _content;
	}
	public ArrayList<File> get_files()
	{
		return _files;
	}
	public ArrayList<Comment> get_comments()
	{
		return _comments;
	}
}
