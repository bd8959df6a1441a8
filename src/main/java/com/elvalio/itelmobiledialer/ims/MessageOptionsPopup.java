/*
 * A popup with copy, delete and forward buttons for one message. The constructor inflates the
 * layout, takes the CallLogManager instance as its message store, sizes itself to its content and
 * gives each button a listener that holds this popup. Those listeners reach the context,
 * messageRepository and dismiss through that reference, which is why those fields are not private.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

public final class MessageOptionsPopup extends PopupWindow {
	public MessageOptionsPopup(Context context) {
		super(context);
		this.context = context;
		this.popupView = LayoutInflater.from(this.context).inflate(
				R.layout.ims_popup_options_layout, null);
		setContentView(this.popupView);

		this.messageRepository = CallLogManager
				.getInstance(this.context);
		this.copyButton = ((Button) this.popupView
				.findViewById(R.id.im_popup_me_copy_textview));
		this.deleteButton = ((Button) this.popupView
				.findViewById(R.id.im_popup_me_delete_textview));
		this.forwardButton = ((Button) this.popupView
				.findViewById(R.id.im_popup_me_forward_textview));
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// Being outside-touchable and focusable with a non-null background lets a touch outside
		// the window dismiss the popup; PopupWindow needs a background for that on older platform
		// versions.
		setOutsideTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		this.copyButton.setOnClickListener(new CopyMessageClickListener(this));
		this.deleteButton
				.setOnClickListener(new DeleteMessageClickListener(this));
		this.forwardButton.setOnClickListener(new ForwardMessageClickListener(this));
	}

	public Button copyButton;
	public Button deleteButton;
	public Button forwardButton;
	CallLogManager messageRepository;
	public View popupView;
	public Context context;
}
