/*
 * Fills the name and number lines of a CallLogLegacyAdapter row, looking up the contact name once
 * per number and storing it in the adapter's name cache.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CallLogNameTask implements Runnable {
    final CallLogLegacyAdapter adapter;
    final String number;
    final LegacyCallLogRowHolder holder;

    CallLogNameTask(CallLogLegacyAdapter adapter,
                    String number, LegacyCallLogRowHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public final void run() {
        String name;
        // containsKey, not a null check, decides a cache hit, so a stored null still skips the
        // lookup.
        if (adapter.nameCache.containsKey(number))
            name = (String) adapter.nameCache.get(number);
        else {
            name = ContactUtils.getContactName(adapter.fragment.getActivity(), number);
            adapter.nameCache.put(number, name);
        }
        // An empty or missing name shows the number as the name, with the unknown label below it.
        if ((name == null) || (name.equals(""))) {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        }
    }
}
