package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/**
 * The activity that shows a chosen contact's details; extras hold "name" and "_id".
 */
interface OnContactSelectedListener {
	void showDetails(Bundle extras);
}
