/*
 * Three values; NONE also covers network types other than Wi-Fi and mobile.
 */
package com.cydefen.ref;

/**
 * Active network kinds that Member.getNetworkConnectType reports.
 */
public enum NetworkConnectType {
	WIFI, MOBILE, NONE
}
