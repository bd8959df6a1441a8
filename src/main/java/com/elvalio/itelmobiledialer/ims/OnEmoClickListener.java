package com.elvalio.itelmobiledialer.ims;

/**
 * Host of EmoPadFragment: receives the index in TextFormatter.emoticons of a tapped emoticon.
 */
interface OnEmoClickListener {
    void insertEmoticon(int emoticonIndex);
}
