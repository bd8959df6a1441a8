package com.elvalio.itelmobiledialer.video;

/**
 * The video call screen as DialerService opens it for an incoming call; its intent carries the
 * negotiated codec_type.
 */
public class IncomingVideoCallAcitivity extends VideoCallFrameActivity {
}
