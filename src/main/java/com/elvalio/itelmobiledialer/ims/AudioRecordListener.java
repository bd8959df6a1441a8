package com.elvalio.itelmobiledialer.ims;

/**
 * Host of AudioRecorderFragment: receives the path of each finished recording.
 */
interface AudioRecordListener {
    void onAudioRecorded(String filePath);
}
