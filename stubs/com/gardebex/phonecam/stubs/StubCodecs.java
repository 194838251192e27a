// Stand-in for the phone's hardware encoders under Robolectric: an H.264 and an AAC encoder listed
// in MediaCodecList that deflate whatever reaches them into output buffers. The video encoder gets
// an input surface; frames that the camera stand-in sends to that surface become its input.
package com.gardebex.phonecam.stubs;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StubCodecs {
    private StubCodecs() {}

    private static final Map<Surface, MediaCodec> INPUTS = new ConcurrentHashMap<>();

    /** Registers the two encoders. */
    public static void install() {
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(65_536, 65_600, StubCodecs::deflate);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, config);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        video.setString("size-range", "16x16-3840x2160");
        video.setString("block-size", "16x16");
        video.setString("block-count-range", "1-32400");
        video.setString("blocks-per-second-range", "1-1944000");
        video.setString("frame-rate-range", "1-60");
        video.setString("bitrate-range", "1-100000000");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                MediaCodecInfo.CodecProfileLevel.AVCLevel52)}).build()).build());
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2);
        audio.setString("bitrate-range", "8000-320000");
        audio.setString("sample-rate-ranges", "8000-48000");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)})
                        .build()).build());
    }

    private static MediaCodecInfo.CodecProfileLevel level(int profile, int value) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = profile;
        level.level = value;
        return level;
    }

    private static void deflate(ByteBuffer in, ByteBuffer out) {
        byte[] raw = new byte[in.remaining()];
        in.get(raw);
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int size = deflater.deflate(packed);
        deflater.end();
        out.put(packed, 0, size);
    }

    /** Sends one camera frame to the encoder behind [target]; false when no encoder owns it. */
    static boolean frame(Surface target, long timestampNs, long frameNumber, CaptureRequest request) {
        MediaCodec codec = INPUTS.get(target);
        if (codec == null) return false;
        try {
            int index = codec.dequeueInputBuffer(0);
            // A busy encoder drops the frame, as a real input surface does.
            if (index < 0) return true;
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            byte[] row = new byte[4096];
            StubPixelCopy.scanLine(request, frameNumber, row);
            buffer.put(row);
            codec.queueInputBuffer(index, 0, row.length, timestampNs / 1000, 0);
        } catch (IllegalStateException stopped) {
            INPUTS.remove(target);
        }
        return true;
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Made with no check of codec state, whereas MediaCodec throws IllegalStateException
            // unless this is called after configure and before start.
            Surface surface = new Surface(new SurfaceTexture(false));
            INPUTS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            INPUTS.values().remove(codec);
            // Waits at most half a second for an input buffer and otherwise drops end of stream
            // without notice; MediaCodec signals end of stream on an input surface without taking
            // an input buffer.
            int index = codec.dequeueInputBuffer(500_000);
            if (index >= 0) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
