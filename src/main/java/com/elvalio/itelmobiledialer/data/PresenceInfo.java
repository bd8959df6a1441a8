package com.elvalio.itelmobiledialer.data;

/**
 * A contact's presence row as the phone book keeps it: the row id, number, state
 * (1 online, 2 busy, 3 away, 4 offline) and note.
 */
public final class PresenceInfo {
    public int id;
    public String number;
    public int presenceState;
    public String presenceNote;
}
