/*
 * Two-valued enum with the states CHECK and UNCHECK and no other members.
 */
package com.cydefen;

enum	CheckMode
{
	CHECK, UNCHECK
}
