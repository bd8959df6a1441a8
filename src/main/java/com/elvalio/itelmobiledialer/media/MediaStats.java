package com.elvalio.itelmobiledialer.media;

/**
 * Counts the RTP packets received and the ones missing, found from gaps in the 16-bit sequence
 * numbers, since the counters were last reset. A late packet fills the gap it was counted
 * missing in; a duplicate only counts as received.
 */
public final class MediaStats {
    private static int receivedCount;
    private static int missingCount;
    private static int lastSequence;

    static synchronized void packetReceived(int sequence) {
        if (MediaState.state != 0) {
            int gap = (sequence - lastSequence) & 0xFFFF;
            if (gap == 0 || gap >= 0x8000) {
                if (gap != 0 && missingCount > 0) {
                    missingCount--;
                }
                receivedCount++;
                return;
            }
            missingCount += gap - 1;
        }
        MediaState.state = 1;
        lastSequence = sequence;
        receivedCount++;
    }

    public static synchronized int getReceivedPacketCount() {
        return receivedCount;
    }

    public static synchronized int getMissingPacketCount() {
        return missingCount;
    }

    public static synchronized void resetMissingPacketCount() {
        missingCount = 0;
    }

    public static synchronized void resetReceivedPacketCount() {
        receivedCount = 0;
    }
}
