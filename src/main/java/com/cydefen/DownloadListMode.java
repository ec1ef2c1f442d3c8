/*
 * Declares two constants, NORMAL and EDIT, with no fields or methods.
 */
package com.cydefen;

enum DownloadListMode {
	NORMAL, EDIT
}
