/*
 * Fills a call-log row's name and number lines, from the adapter's name cache or from a contact
 * lookup whose result, null included, is cached by number.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CallLogItemNameTask implements Runnable {
	final CallLogAdapter adapter;
	final String number;
	final CallLogRowHolder holder;

	CallLogItemNameTask(CallLogAdapter adapter, String number, CallLogRowHolder holder)
	{
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	public final void run() {
		String name = null;

		if (adapter.nameCache.containsKey(number)) {
			name = (String) adapter.nameCache.get(number);
		} else {
			name = ContactUtils.getContactName(this.adapter.fragment.getActivity(), number);
			adapter.nameCache.put(number, name);
		}

		// With no contact name, the number moves to the name line and the number line shows the
		// unknown label.
		if ((name == null) || (name.equals(""))) {
			holder.nameText.setText(number);
			holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
		} else {
			holder.nameText.setText(name);
			holder.numberText.setText(number);
		}
	}
}
