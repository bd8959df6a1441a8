/*
 * Deletes the message the popup was opened for, keyed by group id when SendMessageActivity's
 * static isGroup flag is set and by phone number otherwise, then shows a toast and closes the
 * popup. Both branches read the static conversationId, so it must be set before the click.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class DeleteMessageClickListener implements View.OnClickListener {
	DeleteMessageClickListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	final MessageOptionsPopup popup;

	@Override
	public final void onClick(View view) {
		if (SendMessageActivity.isGroup) {
			popup.messageRepository.deleteMessage(
					SendMessageActivity.groupId,
					SendMessageActivity.conversationId.longValue());
		} else {
			popup.messageRepository.deleteMessage(
					SendMessageActivity.phoneNumber,
					SendMessageActivity.conversationId.longValue());
		}
		Toast.makeText(popup.context,
				R.string.deleted, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}

}
