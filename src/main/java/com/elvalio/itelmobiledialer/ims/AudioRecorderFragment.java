/*
 * Records microphone audio into an .m4a file in a Recordings folder on external storage and
 * reports the finished file's path to the host activity. The static startRecording and
 * stopRecording both work on one fragment's shared fields: recorder, outputFile and startTime,
 * plus the record button, whose icon switches between start and stop. startRecording must run
 * before stopRecording, because stopping uses the recorder and start time that it sets. In
 * onCreateView the button gets a RecordTouchListener built around this fragment. onPause cancels
 * any recording still running, and onAttach and onDetach set and clear the listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AudioRecorderFragment extends Fragment
{

    /**
     * Host activity, cast in onAttach and cleared in onDetach; stopRecording hands a finished path
     * to it only while it is set.
     */
    AudioRecordListener listener;

    ImageView             recordButton;

    /**
     * Non-null from startRecording until the recording is stopped or cancelled; onPause uses this
     * to decide whether there is anything to cancel.
     */
    MediaRecorder              recorder = null;

    File                       outputFile = null;
    /**
     * Holds the start time in milliseconds while recording; stopRecording overwrites it with the
     * elapsed time and then resets it to 0.
     */
    long startTime = 0;

    // Starts recording into a time-stamped file in the "Recordings" folder of external storage.
    static void startRecording(AudioRecorderFragment fragment)
    {
        Log.d("AudioRecorder", "start recording");
        fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
        fragment.recorder = new MediaRecorder();
        // The source and format must be set before the output file and encoder.
        fragment.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        fragment.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Names follow yyyyMMdd_HHmmss, so two recordings started within the same second get the
        // same file name.
        String fileName = "RECORDING_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".m4a";
        File directory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        // mkdir creates only this last folder level, not any missing parent folders.
        if(!directory.exists())
            directory.mkdir();
        fragment.outputFile = new File(directory, fileName);
        fragment.recorder.setOutputFile(fragment.outputFile.getAbsolutePath());
        // The AAC encoder needs API level 10 or later. Older devices fall back to AMR_NB.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        else
            fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try
        {
            fragment.recorder.prepare();
        }
        catch(IOException exception)
        {
            // Nothing can be recorded: the recorder is released and the button shows start again.
            Log.e("AudioRecorder", "prepare() failed");
            fragment.recorder.release();
            fragment.recorder = null;
            fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            return;
        }
        fragment.recorder.start();
        // Taken only after start() succeeds, so the measured length leaves out setup time.
        fragment.startTime = System.currentTimeMillis();
    }

    // Stops recording; recordings shorter than a second are discarded, others are passed to the listener.
    static void stopRecording(AudioRecorderFragment fragment)
    {
        Log.d("AudioRecorder", "stop recording");
        try
        {
            // From here on startTime holds the elapsed time: a recording started at 10 000 ms and
            // stopped at 10 600 ms gives 600.
            fragment.startTime = System.currentTimeMillis() - fragment.startTime;
            fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            fragment.recorder.stop();
            fragment.recorder.release();
            fragment.recorder = null;
            fragment.outputFile.getAbsolutePath();
            // With the 600 ms example above the file is deleted and the listener is not called; at
            // 1000 ms or more the file's absolute path goes to the listener.
            if(fragment.startTime < 1000L)
            {
                if(fragment.outputFile != null && fragment.outputFile.exists())
                    fragment.outputFile.delete();
            } else
            if(fragment.listener != null)
            {
                fragment.listener.onAudioRecorded(fragment.outputFile.getAbsolutePath());
            }
            fragment.startTime = 0L;
        }
        catch(Exception exception)
        {
            // stop() throws when nothing valid was recorded, e.g. after a very short press: the
            // recorder is still released and its broken file removed.
            if(fragment.recorder != null)
            {
                fragment.recorder.release();
                fragment.recorder = null;
                if(fragment.outputFile != null && fragment.outputFile.exists())
                    fragment.outputFile.delete();
            }
        }
    }

    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        recordButton = (ImageView)view.findViewById(R.id.recordSound);
        recordButton.setOnTouchListener(new RecordTouchListener(this));
        return view;
    }

    public final void onPause()
    {
        super.onPause();
        Log.d( "AudioRecorder", "Audio recorder dialog on Pause" );
        // A running recording is cancelled when the fragment pauses. If stop() succeeds the file
        // stays on disk, but the listener is not called. If stop() throws, the partial file is
        // removed. The recorder is released in both cases.
        if(recorder !=null){
             Toast.makeText( getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT ).show();
             try{
                 recorder.stop();
             }
             catch(RuntimeException exception){
                 if(outputFile!=null &&outputFile.exists()){
                     outputFile.delete();
                 }
                 exception.printStackTrace();
             }
             recorder.release();
             recorder =null;
        }
    }

    public final void onResume()
    {
        super.onResume();
    }

    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement AudioRecordListener; otherwise attaching fails with
            // a ClassCastException that names the activity.
            listener = (AudioRecordListener)activity;
            return;
        }
        catch(ClassCastException exception)
        {
            throw new ClassCastException(activity.toString() + " must implement AudioRecordListener");
        }
    }

    public final void onDetach()
    {
        super.onDetach();
        // Cleared so that a recording stopped after detaching is not reported.
        listener = null;
    }

}
