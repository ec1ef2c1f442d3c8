/*
 * Declares two constants, Activity and Notify, with no fields or methods.
 */
package com.cydefen;

enum DisplayType {
	Activity, Notify
}
