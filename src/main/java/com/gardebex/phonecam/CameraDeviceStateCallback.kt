/*
 * Handles the open, disconnect and error callbacks for one camera open attempt, identified by
 * token, and checks each callback against the engine's open gate. A device the gate does not
 * accept is closed at once, and the worker thread is quit if the gate has been closed. When the
 * current device fails, the code invalidates the session epoch and closes the session. It then
 * aborts the active recorder as camera-lost, resets the warm take, fails any pending prepare and
 * reports the message.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraDevice
import android.util.Log

internal class CameraDeviceStateCallback(
    private val owner: CameraEngine,
    private val token: Int,
) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
        if (!owner.openGate.accept(token, device)) {
            device.close()
            if (owner.openGate.isClosed()) owner.worker.quitSafely()
            return
        }
        owner.camera = device
        owner.preview()
    }

    override fun onDisconnected(device: CameraDevice) = deviceFailed(device, "Camera disconnected")

    override fun onError(
        device: CameraDevice,
        error: Int,
    ) = deviceFailed(device, "Camera error $error")

    private fun deviceFailed(
        device: CameraDevice,
        message: String,
    ) {
        val current = owner.openGate.fail(token, device)
        device.close()
        if (!current) {
            if (owner.openGate.isClosed()) owner.worker.quitSafely()
            return
        }
        owner.ready = false
        owner.sessionEpoch.next()
        owner.session?.close()
        owner.session = null
        // The active recorder is aborted and waiting prepare callbacks fail, so no take waits on
        // a dead device.
        owner.activeRecorder?.abort(PendingRecordingJournal.Reason.CAMERA_LOST)
        owner.activeRecorder = null
        owner.recording = false
        owner.warm.reset(owner.warm.generation)
        owner.finishPrepare(false, message)
        if (owner.camera === device) owner.camera = null
        Log.w("PhoneCamCamera", message)
        owner.onState(message)
    }
}
