/*
 * Names the query parameters that XmlURL.addXmlURLParam turns into request field names.
 */
package com.cydefen.ref;

public enum XmlURLParamType {
	UID, DOWNSIZE, FILEINFO, STARTSIZE, FILENAME, BOARDNO, START_SIZE, END_SIZE, DO_DOWSIZE, SPEED, FIXMODE, IP, FILELIST, INSERT_ID, KEYWORD
}
