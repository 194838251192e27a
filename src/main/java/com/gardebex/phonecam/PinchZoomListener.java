/*
 * Drives zoom from a pinch gesture, on this device's camera or on a remote peer. onScaleBegin
 * picks the target and seeds pinchZoom with that target's current zoom. onScale scales the seed
 * and sends throttled updates, and onScaleEnd sends the final value. pinchTarget and pinchZoom are
 * shared holders, so every callback works on the same target and running zoom.
 */
package com.gardebex.phonecam;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final Ref.ObjectRef<String> pinchTarget;
    private final MainActivity activity;
    private final Ref.DoubleRef pinchZoom;

    PinchZoomListener(Ref.ObjectRef<String> pinchTarget, MainActivity activity, Ref.DoubleRef pinchZoom) {
        this.pinchTarget = pinchTarget;
        this.activity = activity;
        this.pinchZoom = pinchZoom;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        String target = activity.selected;
        // With no selection, the target is "LOCAL".
        pinchTarget.element = target == null ? "LOCAL" : target;
        boolean allowed = false;
        if ("LOCAL".equals(pinchTarget.element)) {
            CameraEngine camera = activity.camera;
            pinchZoom.element = camera == null ? 1.0d : camera.getZoom();
            // Local zoom needs a non-director role, the localPreview preference (on by default)
            // and a ready camera, with no settings change, arming or pending start under way.
            // While a take is prepared, it is allowed only during recording.
            if (!"DIRECTOR".equals(activity.role) && activity.getPrefs().getBoolean("localPreview", true)) {
                if (camera != null && camera.getReady() && !activity.settingsApplying && !activity.arming && activity.pendingStart == null && (activity.preparedTake.length() == 0 || activity.recording)) {
                    allowed = true;
                }
            }
        } else {
            JSONObject peer = activity.peers.get(pinchTarget.element);
            if (peer == null) {
                return false;
            }
            JSONObject state = peer.optJSONObject("cameraState");
            pinchZoom.element = state == null ? 1.0d : state.optDouble("zoom", 1.0d);
            if (peer.optBoolean("remoteControl") && !activity.arming) {
                long now = System.currentTimeMillis();
                Long lastSeen = activity.seen.get(pinchTarget.element);
                // The peer must report remoteControl and have been seen within the last 6500 ms of
                // wall-clock time. A peer never seen counts as time 0 and fails.
                if (now - (lastSeen == null ? 0L : lastSeen.longValue()) < 6500) {
                    allowed = true;
                }
            }
        }
        // Returning false tells ScaleGestureDetector not to report scale or end events for this
        // gesture.
        return allowed;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        try {
            double max;
            if ("LOCAL".equals(pinchTarget.element)) {
                CameraEngine camera = activity.camera;
                max = camera == null ? 1.0d : camera.maxZoom();
            } else {
                JSONObject peer = activity.peers.get(pinchTarget.element);
                JSONObject caps = peer == null ? null : peer.optJSONObject("cameraCaps");
                max = caps == null ? 1.0d : caps.optDouble("maxZoom", 1.0d);
            }
            // The product is clamped to 1..max, with max raised to at least 1 so the range never
            // inverts. A seed of 2.0 times a factor of 1.5 gives 3.0, which is cut to 2.5 when
            // maxZoom is 2.5.
            pinchZoom.element = RangesKt.coerceIn(pinchZoom.element * detector.getScaleFactor(), 1.0d, RangesKt.coerceAtLeast(max, 1.0d));
            // At most one update per 120 ms of the monotonic clock. Skipped steps still change
            // pinchZoom, so the next send carries them.
            if (activity.getMonoMs() - activity.lastZoomSend >= 120.0d) {
                activity.lastZoomSend = activity.getMonoMs();
                if ("LOCAL".equals(pinchTarget.element)) {
                    activity.queueLocalZoom(pinchZoom.element);
                } else {
                    activity.sendSettings(pinchTarget.element, new JSONObject().put("zoom", pinchZoom.element));
                }
            }
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        try {
            // Sent without the throttle, so the last value reached is applied even when the final
            // onScale fell inside the 120 ms window.
            if ("LOCAL".equals(pinchTarget.element)) {
                activity.queueLocalZoom(pinchZoom.element);
            } else {
                activity.sendSettings(pinchTarget.element, new JSONObject().put("zoom", pinchZoom.element));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // JSONObject.put declares JSONException; rethrow it unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
