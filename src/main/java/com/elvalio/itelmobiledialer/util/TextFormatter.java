package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the emoticon codes in a message into pictures. The emoticon pad offers the same list, and
 * a picked emoticon is typed as its code.
 */
public final class TextFormatter {
    /**
     * EmoticonEntry items in pad order. Longer codes come before their prefixes (":-)" before
     * ":)") so the longest code wins.
     */
    public static List emoticons = new ArrayList();

    static {
        emoticons.add(new EmoticonEntry(":-)", R.drawable.emo_smile));
        emoticons.add(new EmoticonEntry(":)", R.drawable.emo_smile));
        emoticons.add(new EmoticonEntry(":-(", R.drawable.emo_sad));
        emoticons.add(new EmoticonEntry(":(", R.drawable.emo_sad));
        emoticons.add(new EmoticonEntry(":D", R.drawable.emo_laugh));
        emoticons.add(new EmoticonEntry(";)", R.drawable.emo_wink));
        emoticons.add(new EmoticonEntry(":P", R.drawable.emo_tongue));
        emoticons.add(new EmoticonEntry(":O", R.drawable.emo_surprise));
        emoticons.add(new EmoticonEntry(":*", R.drawable.emo_kiss));
        emoticons.add(new EmoticonEntry("<3", R.drawable.emo_heart));
        emoticons.add(new EmoticonEntry("(y)", R.drawable.emo_thumbs_up));
        emoticons.add(new EmoticonEntry(":'(", R.drawable.emo_cry));
    }

    private TextFormatter() {
    }

    /**
     * Returns the text with every emoticon code shown as its picture, sized to the text. A null
     * text gives "".
     */
    public static CharSequence formatText(Context context, String text) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        int index = 0;
        while (index < text.length()) {
            EmoticonEntry match = null;
            for (int i = 0; i < emoticons.size(); i++) {
                EmoticonEntry entry = (EmoticonEntry) emoticons.get(i);
                if (text.startsWith(entry.text, index)) {
                    match = entry;
                    break;
                }
            }
            if (match == null) {
                index++;
            } else {
                Drawable drawable = context.getResources().getDrawable(match.drawableId);
                drawable.setBounds(0, 0, size, size);
                builder.setSpan(new ImageSpan(drawable), index, index + match.text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index += match.text.length();
            }
        }
        return builder;
    }
}
