/*
 * Reacts to each camera capture result and failure for the owning engine, driving its ready,
 * warm-take, recording, tap-focus and remote-setting states. A result counts only if its request
 * carries a CaptureTag from the current session and request generation; failures are matched by
 * the tag's focus or settings generation. Accepted results copy ISO, shutter, sensor timestamp and
 * AF state into the engine. They also complete a pending prepare, tap-focus or remote-setting
 * callback once the result shows the change took effect. While no white-balance kelvin is set,
 * they cache the automatic color correction.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

internal class CameraCaptureCallback(
    private val owner: CameraEngine,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        // Results from an older session, or from requests built before the latest settings change,
        // return here, so stale values do not overwrite the engine's state.
        val tag = request.tag as? CameraEngine.CaptureTag ?: return
        if (session !== owner.session || tag.settings != owner.requestGeneration) return
        val first = !owner.ready
        owner.ready = true
        // The prepare is finished only if markReady accepts the current warm generation, and the
        // time of that first prepared result is logged in milliseconds.
        if (owner.warm.phase == WarmTake.Phase.PREPARING && owner.warm.markReady(owner.warm.generation)) {
            owner.activeRecorder?.timing?.put(
                "firstPreparedCaptureMonoMs",
                SystemClock.elapsedRealtimeNanos() / 1_000_000.0,
            )
            owner.finishPrepare(true, "")
        }
        // A record-intent result switches recording on only while the take is committed; the first
        // one logs its frame number and shows REC. CAMERA READY appears only on the first accepted
        // result while idle and not recording.
        val intent = if (owner.warm.phase == WarmTake.Phase.COMMITTED)
            request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) else null
        if (intent == CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD && !owner.recording) {
            owner.recording = true
            owner.activeRecorder?.timing?.put("firstRecordCaptureFrameNumber", result.frameNumber)
            owner.onState("● REC  ${owner.warm.take}")
        } else if (first && owner.warm.phase == WarmTake.Phase.IDLE && !owner.recording) {
            owner.onState("CAMERA READY")
        }
        // Missing keys fall back to 0, so the engine always holds a number.
        owner.measuredIso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
        owner.measuredShutterNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
        owner.sensorTimestampNs = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L
        owner.actualAfState = result.get(CaptureResult.CONTROL_AF_STATE) ?: 0
        // A START trigger in the request or an ACTIVE_SCAN state marks the tap-focus scan as
        // started. After that, FOCUSED_LOCKED succeeds, NOT_FOCUSED_LOCKED fails, and INACTIVE
        // fails too, but only on a request without a trigger.
        if (tag.focus == owner.focusGeneration && owner.focusCompletion != null) {
            val requestTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER)
            if (requestTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START ||
                owner.actualAfState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                owner.focusTriggered = true
            }
            if (owner.focusTriggered && owner.actualAfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                owner.finishTapFocus(true, "")
            } else if (owner.focusTriggered && owner.actualAfState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                owner.finishTapFocus(false, "Autofocus did not converge")
            } else if (owner.focusTriggered && requestTrigger != CaptureRequest.CONTROL_AF_TRIGGER_START &&
                owner.actualAfState == CaptureResult.CONTROL_AF_STATE_INACTIVE &&
                result.get(CaptureResult.LENS_STATE) == CaptureResult.LENS_STATE_STATIONARY) {
                // A scan that ended without a lock is reported only once the lens is stationary.
                owner.finishTapFocus(false, "Autofocus lost")
            }
        }
        // While recording, every record-intent result passes its sensor timestamp to the active
        // recorder, with a label naming the clock source; a REALTIME source maps to
        // elapsedRealtimeNanos.
        if (owner.recording && request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) == CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD) {
            owner.activeRecorder?.firstSensorTimestamp(
                owner.sensorTimestampNs,
                when (owner.characteristics().get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)) {
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "elapsedRealtimeNanos"
                    else -> "camera sensor unknown"
                },
            )
        }
        // Cleared before the call so each remote completion runs only once. With manual exposure
        // on, the result's request must carry AE off and the exact ISO and shutter; a null wanted
        // value matches.
        owner.remoteCompletion?.also { completion ->
            fun <T> matches(key: CaptureRequest.Key<T>, value: T?): Boolean = value?.let { request.get(key) == it } ?: true
            // For example, with manualIso 400 and manualShutterNs null, the request must have AE
            // off and ISO 400, while any exposure time matches.
            val applied = matches(CaptureRequest.CONTROL_AE_MODE, owner.manualIso?.let { CaptureRequest.CONTROL_AE_MODE_OFF }) &&
                matches(CaptureRequest.SENSOR_SENSITIVITY, owner.manualIso) &&
                matches(CaptureRequest.SENSOR_EXPOSURE_TIME, owner.manualShutterNs)
            if (applied) {
                owner.remoteCompletion = null
                completion(true, "", owner.remoteState())
            }
        }
        // The automatic transform and gains are cached only while white balance is automatic, so
        // they keep the last automatic values once a kelvin is set.
        if (owner.wbKelvin == null) {
            result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)?.let { owner.autoColorTransform = it }
            result.get(CaptureResult.COLOR_CORRECTION_GAINS)?.let { owner.autoColorGains = it }
        }
    }

    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        // A focus failure takes precedence; otherwise a failed request of the current settings
        // generation rejects the pending remote setting.
        val tag = failure.request.tag as? CameraEngine.CaptureTag
        if (owner.focusCompletion != null && tag?.focus == owner.focusGeneration) {
            owner.finishTapFocus(false, "Autofocus failed")
        } else if (tag?.settings == owner.requestGeneration) {
            owner.remoteCompletion?.let { done ->
                owner.remoteCompletion = null
                done(false, "Camera setting rejected", owner.remoteState())
            }
        }
    }
}
