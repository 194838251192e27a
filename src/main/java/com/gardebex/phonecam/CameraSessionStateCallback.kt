/*
 * Finishes setting up a capture session for a prepared recording. If the configured session still
 * belongs to the current recorder, warm generation and device epoch, it is stored in the engine. A
 * record request aimed at the preview and recorder surfaces is then built for later use, and a
 * preview-only repeating request starts. Stale sessions are closed; request errors and
 * configuration failures go to failPreparation with the token.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.SystemClock
import android.util.Size
import android.view.Surface

internal class CameraSessionStateCallback(
    private val owner: CameraEngine,
    private val recorder: CodecRecorder,
    private val token: Int,
    private val epoch: Int,
    private val device: CameraDevice,
    private val surface: Surface,
    private val size: Size,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // A stop request, a different recorder, a newer warm generation or a changed device epoch
        // each mean the session is no longer wanted.
        if (
            owner.stopRequested ||
            owner.activeRecorder !== recorder ||
            token != owner.warm.generation ||
            !owner.sessionEpoch.current(epoch, device, owner.camera)
        ) {
            session.close()
            return
        }
        // Stored before any request runs, because the capture callback drops results whose session
        // differs.
        owner.session = session
        try {
            recorder.timing.put(
                "preparedSessionConfiguredMonoMs",
                SystemClock.elapsedRealtimeNanos() / 1_000_000.0,
            )
            // The record request is only built here, not submitted; both requests get the same
            // controls from applyControls.
            owner.preparedRecordRequest =
                device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(surface)
                    addTarget(recorder.surface)
                    owner.applyControls(this)
                }.build()
            session.setRepeatingRequest(
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(surface)
                    owner.applyControls(this)
                }.build(),
                owner.captureCallback,
                owner.handler,
            )
        } catch (e: Exception) {
            owner.failPreparation(token, "Prepared preview request failed: ${e.message}")
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        session.close()
        owner.failPreparation(
            token,
            "Recording surfaces unavailable size=$size preview=${owner.previewSize}",
        )
    }
}
