package com.elvalio.itelmobiledialer.phonebook;

/**
 * The phone book pager host, told when another page is shown.
 */
interface OnContactClickedListener {
	void onPageChanged(int page);
}
