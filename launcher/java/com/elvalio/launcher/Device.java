package com.elvalio.launcher;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's video parts, on Robolectric's shadows: a back and a front camera, and H.264 and
 * H.263 encoders and decoders. The H.264 encoder codes each frame as one small slice (a NAL unit
 * in Annex B form); the other codecs pass their data on.
 */
public final class Device {

    private Device() {
    }

    public static void addVideoParts() {
        for (int facing = Camera.CameraInfo.CAMERA_FACING_BACK; facing <= Camera.CameraInfo.CAMERA_FACING_FRONT; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_H263}) {
            for (boolean encoder : new boolean[] {true, false}) {
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                        .setName("c2.android." + mime.substring(6) + (encoder ? ".encoder" : ".decoder"))
                        .setIsEncoder(encoder)
                        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480)).setIsEncoder(encoder)
                                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                                .build())
                        .build());
            }
        }
        // Frames of up to 640 x 480 go in; the slice's bytes are never 0, so it holds no start code.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 512, (in, out) -> {
            out.put(new byte[] {0, 0, 0, 1, 0x65});
            for (int i = 0; i < 100 && in.hasRemaining(); i++) {
                out.put((byte) (in.get() | 1));
            }
        }));
    }
}
