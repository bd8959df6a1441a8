/*
 * Binds each chat cursor row to one bubble view. bindView reads the row's id, number, content,
 * type, date and delivery status. It decides the day header by peeking at the previous row, then
 * sets the alignment, background and sender name, and fills either the text or an attachment.
 * Sizes, the image loader, the placeholder bitmaps and the name cache all come from the owning
 * SendMessageActivity. mimeType and openFile are static helpers for file rows.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The chat bubbles of SendMessageActivity. Outgoing messages
 * (type 0) sit on the right, incoming (1) on the left with the sender's name in groups, group
 * notices (2) in the middle. "[file]:" messages show a thumbnail or file icon that opens the
 * file. A long press offers copy, delete and forward.
 */
final class ChatAdapter extends CursorAdapter {
    final SendMessageActivity activity;
    final Context context;

    ChatAdapter(SendMessageActivity activity) {
        // Starts with no cursor and with auto-requery off, so no rows show until a cursor is
        // supplied.
        super(activity, null, false);
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.ims_chat_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
        int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        // A null body becomes empty, so the startsWith check and the text formatting below never
        // receive null.
        if (content == null) {
            content = "";
        }

        TextView header = (TextView) view.findViewById(R.id.chat_date_header);
        // The header shows only above the first message of each day. The cursor steps back one row
        // to read the previous date and is then returned to this row. On row 0, moveToPosition(-1)
        // fails, so previousDay is empty and the header shows. Two messages from the same day
        // format to equal strings, so the second one hides its header.
        SimpleDateFormat day = new SimpleDateFormat("dd, MMM yyyy");
        int position = cursor.getPosition();
        String previousDay = cursor.moveToPosition(position - 1)
                ? day.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))) : "";
        cursor.moveToPosition(position);
        String thisDay = day.format(new Date(date));
        header.setVisibility(thisDay.equals(previousDay) ? View.GONE : View.VISIBLE);
        header.setText(thisDay);

        LinearLayout row = (LinearLayout) view.findViewById(R.id.chat_bubble_row);
        LinearLayout bubble = (LinearLayout) view.findViewById(R.id.chat_bubble);
        TextView sender = (TextView) view.findViewById(R.id.chat_sender);
        ImageView attachment = (ImageView) view.findViewById(R.id.chat_attachment);
        TextView text = (TextView) view.findViewById(R.id.chat_text);
        TextView info = (TextView) view.findViewById(R.id.chat_info);
        // Type 0 is placed right and type 2 is centred; any other value, including incoming type
        // 1, is placed left. The same split picks the bubble background.
        row.setGravity(type == 0 ? Gravity.RIGHT : type == 2 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
        bubble.setBackgroundResource(type == 0 ? R.drawable.chat_bubble_out
                : type == 2 ? R.drawable.chat_bubble_notice : R.drawable.chat_bubble_in);
        // Padding is set after the background because setting a background replaces the view's
        // padding with the drawable's own padding.
        bubble.setPadding(activity.contentPadding, activity.contentPadding,
                activity.contentPadding, activity.contentPadding);
        text.setMaxWidth(activity.maxBubbleWidth);

        // Only incoming messages in a group show a sender name. Rows are recycled, so the GONE
        // branch hides a name left by an earlier row.
        if (type == 1 && SendMessageActivity.isGroup && number != null) {
            sender.setVisibility(View.VISIBLE);
            sender.setText(senderName(number));
        } else {
            sender.setVisibility(View.GONE);
        }

        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date));
        // Cleared first because a recycled row may still carry an earlier row's listener; only
        // file rows set a new one.
        attachment.setOnClickListener(null);
        if (content.startsWith("[file]:")) {
            // 7 is the length of "[file]:", so the path is the rest of the content. File rows show
            // a transfer status in both directions.
            String path = content.substring(7);
            bindAttachment(attachment, path);
            text.setText(new File(path).getName());
            info.setText(time + "  " + context.getString(fileStatus(type, status)));
        } else {
            attachment.setVisibility(View.GONE);
            text.setText(TextFormatter.formatText(context, content));
            // In plain-text rows, only outgoing messages (type 0) add a delivery status after the
            // time.
            info.setText(type == 0 ? time + "  " + context.getString(messageStatus(status)) : time);
        }
        // A new listener is made on every bind so it carries this row's own id and content.
        bubble.setOnLongClickListener(new MessageLongClickListener(this, id, content));
    }

    private void bindAttachment(ImageView attachment, String path) {
        // Images load by path through the activity's loader; videos and other files get fixed
        // bitmaps after their tag is cleared. Images and videos open through
        // FileOpenClickListener, all other types through DocumentOpenClickListener.
        attachment.setVisibility(View.VISIBLE);
        attachment.setMaxWidth(activity.thumbnailSize);
        attachment.setMaxHeight(activity.thumbnailSize);
        String mime = mimeType(new File(path));
        if (mime.startsWith("image/")) {
            activity.asyncImageLoader.loadImage(path, attachment);
            attachment.setOnClickListener(new FileOpenClickListener(this, path));
        } else if (mime.startsWith("video/")) {
            attachment.setTag(null);
            attachment.setImageBitmap(activity.placeholderVideo);
            attachment.setOnClickListener(new FileOpenClickListener(this, path));
        } else {
            attachment.setTag(null);
            attachment.setImageBitmap(activity.fileIconBig);
            attachment.setOnClickListener(new DocumentOpenClickListener(this, path));
        }
    }

    /**
     * Group senders are shown by contact name, looked up once per number.
     */
    private String senderName(String number) {
        // On a cache miss the contact name is looked up. A null or empty name stores the number
        // itself, so an unknown sender shows their number.
        if (!activity.nameCache.containsKey(number)) {
            String name = ContactUtils.getContactName(context, number);
            activity.nameCache.put(number, name == null || name.length() == 0 ? number : name);
        }
        return (String) activity.nameCache.get(number);
    }

    /**
     * 200 done, 404 failed; otherwise still running (1000 while receiving).
     */
    private static int fileStatus(int type, int status) {
        // Outgoing (type 0) uses the sending strings and every other type uses the receiving ones.
        // For example, type 1 with status 1000 gives ft_receiving_ongoing.
        if (type == 0) {
            return status == 200 ? R.string.ft_sending_successful
                    : status == 404 ? R.string.ft_sending_failed : R.string.ft_sending_ongoing;
        }
        return status == 200 ? R.string.ft_receiving_sucessful
                : status == 404 ? R.string.ft_receiving_failed : R.string.ft_receiving_ongoing;
    }

    private static int messageStatus(int status) {
        // Any status other than 200 or 404, such as 0, reads as still sending.
        return status == 200 ? R.string.message_delivered
                : status == 404 ? R.string.message_failed : R.string.message_sending;
    }

    static String mimeType(File file) {
        String name = file.getName();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime == null ? "*/*" : mime;
    }

    /**
     * Opens the file in an app that views its type, or says that none is there.
     */
    static void openFile(ChatAdapter adapter, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses a file URI with the guessed type. On newer Android versions, handing a file URI to
        // another app throws FileUriExposedException, which is caught below and reported the same
        // way as having no app.
        intent.setDataAndType(Uri.fromFile(file), mimeType(file));
        try {
            adapter.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(adapter.context, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
        } catch (android.os.FileUriExposedException e) {
            Toast.makeText(adapter.context, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
