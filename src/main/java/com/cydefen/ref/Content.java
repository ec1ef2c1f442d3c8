/*
 * Holds one content entry as filled by the list and detail loaders: scalar fields with getters and
 * setters, plus a list of File items that can be replaced, added to or removed from. String fields
 * start empty so list code can call equals on them without first checking for null.
 */
package com.cydefen.ref;

import java.util.ArrayList;

public class Content
{
	private long _idx;
	private String _log_pk;
	private long _scrap_idx;
	/**
	 * Running total that ContentManager builds by adding each file's size; the list loaders shown
	 * never set it, so list rows keep 0.
	 */
	private long _real_size;
	private int _comment_count;
	private int _flag_anonym;
	private int _period;
	private String _code1;
	private String _code2;
	private String _userid;
	private String _nickname;
	private String _usergrade;
	private String _title;
	private String _point;
	private String _data_size;
	private String _discription;
	private String _grade;
	private String _pay_method;
	private String _expire_hour;
	private String _expired;
	private String _flag_adult;
	private String _flag_copyright;
	private String _sub_category;
	/**
	 * Every String field except _log_pk starts as "" and the numbers as 0, so equals checks on
	 * unset fields return false instead of throwing; _log_pk stays null until set_log_pk is
	 * called.
	 */
	public Content()
	{
		_idx = 0;
		_scrap_idx=0;
		_real_size=0;
		_comment_count = 0;
		_flag_anonym = 0;
		_period = 0;
		_code1 = 	"";
		_code2 = 	"";
		_userid = 	"";
		_nickname = "";
		_usergrade = "";
		_title =	"";
		_point =	"";
		_data_size ="";
		_discription ="";
		_grade ="";
		_pay_method ="";
		_expire_hour ="";
		_expired ="";
		_flag_adult ="";
		_flag_copyright ="";
		_sub_category="";
		_files = null;
		// A fresh empty list, so add_file and get_files_count work without set_files being called
		// first.
		_files = new ArrayList<File>();
	}
	public long getIdx(){return _idx;}
	public int getCommentCount(){return _comment_count;}
	public String getFlagAdult(){return _flag_adult;}
	public int getFlagAnonym(){return _flag_anonym;}
	public String getCode1(){return _code1;}
	public String getCode2(){return _code2;}
	public String getUserid(){return _userid;}
	public String getNickname(){return _nickname;}
	public String getTitle(){return _title;}
	public String getPoint(){return _point;}
	public String getDataSize(){return _data_size;}
	public String getFlagCopyright(){return _flag_copyright;}
	public int getPeriod(){return _period;}
	public String getDiscription(){return _discription;}
	public String getGrade(){return _grade;}
	public String getPaymethod(){return _pay_method;}
	public String getExpireHour(){return _expire_hour;}
	public String getExpired(){return _expired;}
	public long getScrapIdx(){return _scrap_idx;}
	public String getSubCategory(){return _sub_category;}
	public String getUsergrade(){return _usergrade;}
	public long getRealSize(){return _real_size;}
	
	public void setIdx(long idx){_idx = idx;}
	public void setCommentCount(int comment_count){_comment_count = comment_count;}
	public void setFlagAdult(String flag_adult){_flag_adult = flag_adult;}
	public void setFlagAnonym(int flag_anonym){_flag_anonym = flag_anonym;}
	public void setCode1(String code1){_code1 = code1;}
	public void setCode2(String code2){_code2 = code2;}
	public void setUserid(String userid){_userid = userid;}
	public void setNickname(String nickname){_nickname = nickname;}
	public void setTitle(String title){_title = title;}
	public void setPoint(String point){_point = point;}
	public void setDataSize(String data_size){ _data_size= data_size;}
	public void setFlagCopyright(String flag_copyright){_flag_copyright = flag_copyright;}
	public void setPeriod(int period){_period = period;}
	public void setDiscription(String discription){_discription = discription;}
	public void setGrade(String grade){_grade = grade;}
	public void setPaymethod(String pay_method){_pay_method = pay_method;}
	public void setExpireHour(String expire_hour){_expire_hour = expire_hour;}
	public void setExpired(String expired){_expired = expired;}
	public void setScrapIdx(long idx){_scrap_idx = idx;}
	public void setSubCategory(String sub){_sub_category = sub;}
	public void setUsergrade(String usergrade){_usergrade = usergrade;}
	public void setRealSize(long real_size){_real_size = real_size;}
	public String get_log_pk()
	{
		return _log_pk;
	}
	public void set_log_pk(String _log_pk)
	{
		this._log_pk = _log_pk;
	}
	/**
	 * set_files stores the caller's list itself, so later add_file and remove_file calls change
	 * that same list; remove_file drops only the first element equal to its argument.
	 */
	private ArrayList<File> _files;
	public void set_files(ArrayList<File> _files)
	{
		this._files = _files;
	}
	public ArrayList<File> get_files()
	{
		return _files;
	}
	public void add_file(File file)
	{
		_files.add(file);
	}
	public void remove_file(File file)
	{
		_files.remove(file);
	}
	public int get_files_count()
	{
		return _files.size();
	}
}
