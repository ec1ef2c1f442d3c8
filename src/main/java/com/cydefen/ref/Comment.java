/*
 * Holds one comment's user id, nickname and text as plain fields with getters and setters; nothing
 * here validates or fills them.
 */
package com.cydefen.ref;

public class Comment
{
	private String _userid;
	private String _discription;
	private String _nickname;
	
	public String get_userid()
	{
		return _userid;
	}
	public void set_userid(String _userid)
	{
		this._userid = _userid;
	}
	public String get_nickname()
	{
		return _nickname;
	}
	public void set_nickname(String _nickname)
	{
		this._nickname = _nickname;
	}
	public String get_discription()
	{
		return _discription;
	}
	public void set_discription(String _discription)
	{
		this._discription = _discription;
	}

}
