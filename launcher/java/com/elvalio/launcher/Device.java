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
 * H.263 encoders and decoders. The encoders code each frame as one small picture: an H.264 slice
 * (a NAL unit in Annex B form), or an H.263 picture behind its picture start code; the decoders
 * pass their data on.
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
        // Frames of up to 640 x 480 go in; the bytes after the header are never 0, so they hold no start code.
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new byte[] {0, 0, 0, 1, 0x65});
        addEncoder(MediaFormat.MIMETYPE_VIDEO_H263, new byte[] {0, 0, (byte) 0x80, 0x02});
    }

    /** An encoder that codes each frame as the header given (start code first), then up to 100 of the frame's bytes. */
    private static void addEncoder(String mime, byte[] header) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 512, (in, out) -> {
            out.put(header);
            for (int i = 0; i < 100 && in.hasRemaining(); i++) {
                out.put((byte) (in.get() | 1));
            }
        }));
    }
}
