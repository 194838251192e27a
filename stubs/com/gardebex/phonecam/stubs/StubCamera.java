// Stand-in for the phone's back camera under Robolectric: a camera in CameraManager with the
// characteristics CameraEngine reads, capture requests that carry their template's capture intent,
// and capture sessions that answer every capture and repeating request with a capture result on
// the given handler, echoing the request's settings. Frames go to the encoder surfaces of the
// requests (StubCodecs) and to the preview surfaces (StubPixelCopy).
package com.gardebex.phonecam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StubCamera {
    private StubCamera() {}

    static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    static final Range<Integer> ISO = new Range<>(50, 3200);
    static final Range<Long> EXPOSURE = new Range<>(100_000L, 250_000_000L);

    /** Adds the back camera "0" to CameraManager. */
    public static void install(Context context) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080),
                new Size(1280, 720), new Size(960, 720), new Size(640, 480)}) {
            // One private-format list serves SurfaceTexture, MediaCodec and MediaRecorder alike.
            sizes.addOutputSize(ImageFormat.PRIVATE, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_OFF,
                CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, ISO);
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, EXPOSURE);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** Requests carry the capture intent of the template they were made from, as a camera HAL's templates do. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            CaptureRequest.Builder builder = super.createCaptureRequest(template);
            // Only TEMPLATE_RECORD gets the video-record intent here; every other template, still
            // capture included, gets the preview intent, whereas camera2 templates carry their own
            // default intents, such as still capture for TEMPLATE_STILL_CAPTURE.
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template == CameraDevice.TEMPLATE_RECORD
                    ? CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD : CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
            return builder;
        }
    }

    /** A capture session that runs its requests at 30 frames a second on the caller's handler. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private final List<Object[]> single = new ArrayList<>();
        private Object[] repeating;
        private boolean closed;
        private boolean running;
        private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        private int scanFrames;
        private long frameNumber;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (this) {
                repeating = new Object[] {request, callback, handler};
            }
            run(handler);
            // Always returns 1, unlike camera2, which gives each capture sequence its own id; on a
            // closed session the request is stored silently here instead of throwing
            // IllegalStateException.
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (this) {
                single.add(new Object[] {request, callback, handler});
            }
            run(handler);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            synchronized (this) {
                // Drops the repeating request without the onCaptureSequenceCompleted or
                // onCaptureSequenceAborted callback that camera2 sends after stopRepeating.
                repeating = null;
            }
        }

        @Implementation
        @Override
        protected void close() {
            synchronized (this) {
                // Queued single captures are discarded and onClosed is never called, whereas
                // camera2 completes captures already submitted and then reports onClosed.
                closed = true;
                repeating = null;
                single.clear();
            }
        }

        private synchronized void run(Handler handler) {
            if (running || closed) return;
            running = true;
            handler.post(() -> frame(handler));
        }

        private void frame(Handler handler) {
            Object[] next;
            synchronized (this) {
                next = !single.isEmpty() ? single.remove(0) : repeating;
                if (next == null || closed) { running = false; return; }
            }
            deliver((CaptureRequest) next[0], (CameraCaptureSession.CaptureCallback) next[1], (Handler) next[2]);
            handler.postDelayed(() -> frame(handler), 33);
        }

        private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            long timestamp = SystemClock.elapsedRealtimeNanos();
            frameNumber++;
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ShadowCaptureResult r = Shadow.extract(result);
            Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
            boolean manual = aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF;
            Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            // Auto exposure meters a mid-grey scene at ISO 200, 1/60 s, shifted by the compensation.
            double gain = Math.pow(2, (compensation == null ? 0 : compensation) / 3.0);
            Integer iso = manual ? request.get(CaptureRequest.SENSOR_SENSITIVITY) : ISO.clamp((int) Math.round(200 * gain));
            Long exposure = manual ? request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) : 16_666_666L;
            r.set(CaptureResult.CONTROL_AE_MODE, aeMode);
            r.set(CaptureResult.SENSOR_SENSITIVITY, iso);
            r.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure);
            Integer awb = request.get(CaptureRequest.CONTROL_AWB_MODE);
            r.set(CaptureResult.CONTROL_AWB_MODE, awb);
            boolean manualColour = awb != null && awb == CaptureRequest.CONTROL_AWB_MODE_OFF;
            RggbChannelVector gains = request.get(CaptureRequest.COLOR_CORRECTION_GAINS);
            ColorSpaceTransform transform = request.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM);
            r.set(CaptureResult.COLOR_CORRECTION_GAINS, manualColour && gains != null ? gains : new RggbChannelVector(2.0f, 1f, 1f, 1.6f));
            r.set(CaptureResult.COLOR_CORRECTION_TRANSFORM, manualColour && transform != null ? transform
                    : new ColorSpaceTransform(new int[] {1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1}));
            Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
                scanFrames = 4;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && --scanFrames <= 0) {
                // A scan here always ends locked in focus after four frames; NOT_FOCUSED_LOCKED is
                // never reported.
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    && afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            } else if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }
            r.set(CaptureResult.CONTROL_AF_MODE, afMode);
            r.set(CaptureResult.CONTROL_AF_STATE, afState);
            r.set(CaptureResult.LENS_STATE, afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                    ? CaptureResult.LENS_STATE_MOVING : CaptureResult.LENS_STATE_STATIONARY);
            r.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            for (Surface target : request.getTargets()) {
                if (!StubCodecs.frame(target, timestamp, frameNumber, request)) StubPixelCopy.show(target, request, frameNumber);
            }
            // The callback runs on the handler that started the frame loop rather than on the
            // request's own handler, and onCaptureStarted is never called, unlike camera2; a null
            // callback or handler, which camera2 accepts, throws here.
            callback.onCaptureCompleted(session, request, result);
        }
    }
}
