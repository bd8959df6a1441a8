package com.elvalio.itelmobiledialer.util;

/**
 * One emoticon: the code typed in a message and the picture shown for it.
 */
public final class EmoticonEntry {
    public final String text;
    public final int drawableId;

    EmoticonEntry(String text, int drawableId) {
        this.text = text;
        this.drawableId = drawableId;
    }
}
