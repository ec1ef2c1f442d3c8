/*
 * Transfer states; a new File starts at StandBy, and parcels store the constant name.
 */
package com.cydefen.ref;

public enum FileStatusType {
	Downloading, Connecting, Fail, Finish, StandBy
}
