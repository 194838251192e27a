package com.gardebex.phonecam;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final /* synthetic */ Ref.ObjectRef<String> $pinchTarget;
    final /* synthetic */ MainActivity this$0;
    final /* synthetic */ Ref.DoubleRef $pinchZoom;

    PinchZoomListener(Ref.ObjectRef<String> pinchTarget, MainActivity activity, Ref.DoubleRef pinchZoom) {
        this.$pinchTarget = pinchTarget;
        this.this$0 = activity;
        this.$pinchZoom = pinchZoom;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A null or "LOCAL" selection both resolve to "LOCAL"; any other value is a peer key.
        String target = this.this$0.selected;
        if (target != null) {
            if ("LOCAL".equals(target)) {
                target = null;
            }
            if (target == null) {
                target = "LOCAL";
            }
        } else {
            target = "LOCAL";
        }
        this.$pinchTarget.element = target;
        // A local pinch needs a non-director role, local preview on, and a ready camera. It also
        // needs no settings apply, no arming and no pending start. It proceeds only with no
        // prepared take or an active recording.
        boolean allowed = false;
        if ("LOCAL".equals(this.$pinchTarget.element)) {
            CameraEngine cameraEngine = this.this$0.camera;
            // The starting zoom is read even when the pinch is then refused.
            this.$pinchZoom.element = cameraEngine == null ? 1.0d : cameraEngine.getZoom();
            if (!"DIRECTOR".equals(this.this$0.role) && this.this$0.getPrefs().getBoolean("localPreview", true)) {
                CameraEngine cameraEngine2 = this.this$0.camera;
                if (cameraEngine2 != null && cameraEngine2.getReady() && !this.this$0.settingsApplying && !this.this$0.arming && this.this$0.pendingStart == null && (this.this$0.preparedTake.length() == 0 || this.this$0.recording)) {
                    allowed = true;
                }
            }
        } else {
            JSONObject peer = (JSONObject) this.this$0.peers.get(this.$pinchTarget.element);
            if (peer == null) {
                // An unknown peer refuses the gesture.
                return false;
            }
            JSONObject state = peer.optJSONObject("cameraState");
            this.$pinchZoom.element = state == null ? 1.0d : state.optDouble("zoom", 1.0d);
            // A remote pinch needs remoteControl on the peer, no arming, and a seen time within
            // 6500 ms. A peer never seen counts as seen at 0 and fails.
            if (peer.optBoolean("remoteControl") && !this.this$0.arming) {
                long now = System.currentTimeMillis();
                Long lastSeen = (Long) this.this$0.seen.get(this.$pinchTarget.element);
                if (now - (lastSeen == null ? 0L : lastSeen.longValue()) < 6500) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public boolean onScale(ScaleGestureDetector detector) {
        try {
            double max;
            if ("LOCAL".equals(this.$pinchTarget.element)) {
                CameraEngine cameraEngine = this.this$0.camera;
                max = cameraEngine == null ? 1.0d : cameraEngine.maxZoom();
            } else {
                JSONObject peer = (JSONObject) this.this$0.peers.get(this.$pinchTarget.element);
                JSONObject caps = peer == null ? null : peer.optJSONObject("cameraCaps");
                max = caps == null ? 1.0d : caps.optDouble("maxZoom", 1.0d);
            }
            // The running zoom is multiplied by this frame's scale factor and clamped to [1, max],
            // and a max below 1 is raised to 1. Example: 2.0 × 1.1 = 2.2, capped to 2.0 when max
            // is 2.0.
            this.$pinchZoom.element = RangesKt.coerceIn(this.$pinchZoom.element * detector.getScaleFactor(), 1.0d, RangesKt.coerceAtLeast(max, 1.0d));
            // Sends at most once per 120 ms of mono time; frames in between only update the
            // running value.
            if (this.this$0.getMonoMs() - this.this$0.lastZoomSend >= 120.0d) {
                this.this$0.lastZoomSend = this.this$0.getMonoMs();
                if ("LOCAL".equals(this.$pinchTarget.element)) {
                    this.this$0.queueLocalZoom(this.$pinchZoom.element);
                } else {
                    this.this$0.sendSettings(this.$pinchTarget.element, new JSONObject().put("zoom", this.$pinchZoom.element));
                }
            }
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public void onScaleEnd(ScaleGestureDetector detector) {
        try {
            // The final value is always sent, so changes from throttled frames are not lost.
            if ("LOCAL".equals(this.$pinchTarget.element)) {
                this.this$0.queueLocalZoom(this.$pinchZoom.element);
            } else {
                this.this$0.sendSettings(this.$pinchTarget.element, new JSONObject().put("zoom", this.$pinchZoom.element));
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
