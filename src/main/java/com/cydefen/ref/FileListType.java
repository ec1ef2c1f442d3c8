/*
 * Three list kinds: FileList, DownloadList and EditList, with no behaviour attached.
 */
package com.cydefen.ref;

public enum FileListType {
	FileList, DownloadList, EditList
}
