/*
 * Drives one Camera2 device on a private handler thread: it opens the back-facing camera, keeps a
 * preview session on a TextureView, and turns local or remote settings into capture request
 * fields. Recording is a two-step take. prepare builds a CodecRecorder and a record session ahead
 * of time, and schedulePreparedStart commits it at a monotonic-clock instant; start and
 * scheduleStart wrap both steps for local takes. Most mutable state is touched only from runnables
 * posted to handler, and epoch and generation counters let late callbacks and timers see that they
 * are stale. Remote setting changes and tap focus report back through stored completions guarded
 * by timeouts. A format is offered only when both the camera's stream map and some encoder accept
 * it at 30 fps.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * onState receives human-readable status lines such as "FINALIZING", "SAVED LOCALLY" or a failure
 * message, and may be called from the camera handler thread.
 */
@Suppress("DEPRECATION")
class CameraEngine(
    private val context: Context,
    private val texture: TextureView,
    internal val onState: (String) -> Unit,
) {
    /**
     * Snapshot of what the chosen camera reports. The ranges stay null when the device omits them,
     * minFocus is 0 for a fixed-focus lens, and the two booleans come from the manual-sensor and
     * manual-post-processing capabilities.
     */
    data class Limits(
        val iso: Range<Int>?,
        val shutterNs: Range<Long>?,
        val minFocus: Float,
        val manualSensor: Boolean,
        val manualColor: Boolean,
        val wbModes: IntArray,
    )

    /**
     * Delegates to AudioInput; prepare records audio only when channels is above zero and the
     * microphone is enabled.
     */
    val audioChannels get() = audio.channels
    val leftDb get() = audio.leftDb
    val rightDb get() = audio.rightDb
    /**
     * Scans every regular codec for an encoder that lists the HEVC MIME type, compared
     * case-insensitively. A fresh MediaCodecList is built on each call.
     */
    fun supportsHevc(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) }
    }

    /**
     * Requires an AAC encoder that also lists the HE profile. The && short-circuits, so
     * getCapabilitiesForType is only reached for encoders that already declared AAC.
     */
    fun supportsHeAac(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_AAC, true) } &&
            info.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).profileLevels
                .any { it.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE }
    }

    /**
     * Uses the opened camera id when there is one, otherwise the id that chooseId would pick, so
     * it works before open. It returns null only when the device has no camera, and it falls back
     * to AUTO as the only white-balance mode when none are reported.
     */
    fun limits(): Limits? {
        val id = cameraId ?: chooseId() ?: return null
        val c = manager.getCameraCharacteristics(id)
        val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        return Limits(
            c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE),
            c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE),
            c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f,
            caps?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true,
            caps?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) == true,
            c.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO),
        )
    }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The thread starts at construction. It is quit by close, or by a pending open once that open
     * sees the closed gate.
     */
    internal val worker = HandlerThread("PhoneCamCamera").also { it.start() }
    internal val handler = Handler(worker.looper)
    /**
     * begin() hands out a token or null, fail(token, …) reports whether the token was still
     * current, and close() reports whether an open was in flight.
     */
    internal val openGate = CameraOpenGate()
    /**
     * Makes close idempotent: only the first caller passes the compareAndSet.
     */
    private val closeRequested = AtomicBoolean(false)
    internal var camera: CameraDevice? = null
    internal var session: CameraCaptureSession? = null
    private val audio = AudioInput()
    internal var recording = false
    /**
     * Phases used here are IDLE, PREPARING, PREPARED, SCHEDULED and COMMITTED. generation
     * identifies one take, so timers and recorder callbacks can test whether their take is still
     * current.
     */
    internal val warm = WarmTake()
    /**
     * next() is called before every session close, so the state callbacks of an older session fail
     * current() and close themselves.
     */
    internal val sessionEpoch = SessionEpoch()
    /**
     * Completions of prepare calls for the same take that arrive while it is still PREPARING;
     * finishPrepare drains them all at once.
     */
    private val prepareCallbacks = mutableListOf<(Boolean, String) -> Unit>()
    internal var activeRecorder: CodecRecorder? = null
    /**
     * Read by schedulePreparedStart and cleared whenever the prepared recorder is dropped.
     */
    internal var preparedRecordRequest: CaptureRequest? = null
    /**
     * Makes stop run its body once per take. prepare resets it, and the failure paths set it so
     * that a later stop does nothing.
     */
    internal var stopRequested = false
    private var cameraId: String? = null
    /**
     * Created lazily from the texture, reused by every session, and released only in close.
     */
    @Volatile private var previewSurface: Surface? = null
    /**
     * Cleared whenever a session is rebuilt or a remote change is pending; prepare, applyRemote
     * and focusPoint refuse to act while it is false.
     */
    @Volatile var ready = false
        internal set
    var torch = false
    /**
     * Clamped to 1..maxZoom() where it is used, so out-of-range values here do not reach the
     * request.
     */
    var zoom = 1f
    /**
     * The labels "720p", "1080p" and "4K" map to target widths of 1280, 1920 and 3840; any other
     * label is treated as 1920.
     */
    var recordQuality = "1080p"
    var recordAspect = "16:9"
        private set
    /**
     * Insertion order fixes the order of supportedAspects. Unknown labels are compared against
     * 16:9 in matchesAspect.
     */
    private val aspectRatios = linkedMapOf(
        "16:9" to 16.0 / 9.0,
        "4:3" to 4.0 / 3.0,
        "3:2" to 3.0 / 2.0,
        "17:9" to 17.0 / 9.0,
        "1:1" to 1.0,
        "2.39:1" to 2.39,
    )
    var audioEnabled = true
    var videoCodec = "H.264"
    var videoQuality = "HIGH"
    /**
     * applyRemote accepts only 96000, 160000 or 256000 for this value.
     */
    var audioBitrate = 160_000
    var audioCodec = "AAC-LC"
    var exposureBiasEV = 0f
    /**
     * Manual exposure takes effect only when both manualIso and manualShutterNs are set and the
     * sensor supports manual control.
     */
    var manualIso: Int? = null
    var manualShutterNs: Long? = null
    /**
     * A lens focus distance in diopters. applyControls clamps it to 0..minFocus, and it is ignored
     * on fixed-focus lenses.
     */
    var manualFocus: Float? = null
    /**
     * Holds a key of whiteBalanceModes or "KELVIN"; a value outside the map makes applyControls
     * fall back to AUTO.
     */
    var wb = "AUTO"
    /**
     * When non-null, and color seeds exist, applyControls switches to manual color gains instead
     * of an AWB preset.
     */
    var wbKelvin: Int? = null
    /**
     * Maps preset labels to Camera2 AWB modes, with "TUNGSTEN" going to INCANDESCENT. Map order is
     * the order of supportedWhiteBalancePresets.
     */
    private val whiteBalanceModes = linkedMapOf(
        "AUTO" to CameraMetadata.CONTROL_AWB_MODE_AUTO,
        "DAYLIGHT" to CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
        "CLOUDY" to CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
        "TUNGSTEN" to CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
        "FLUORESCENT" to CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
        "WARM_FLUORESCENT" to CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT,
        "TWILIGHT" to CameraMetadata.CONTROL_AWB_MODE_TWILIGHT,
        "SHADE" to CameraMetadata.CONTROL_AWB_MODE_SHADE,
    )
    /**
     * The last values seen from capture results. remoteState reports them, and applyRemote uses
     * them as defaults when manual exposure is switched on without explicit values.
     */
    @Volatile internal var measuredIso = 0
    @Volatile internal var measuredShutterNs = 0L
    @Volatile internal var sensorTimestampNs = 0L
    @Volatile internal var actualAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE
    /**
     * applyControls stamps each request with the current request and focus generations, so a
     * result can be tied to the settings and focus attempt that produced it.
     */
    internal data class CaptureTag(val settings: Int, val focus: Int)
    /**
     * These two seeds are the base that Kelvin white balance adjusts; applyRemote refuses manual
     * white balance until both are set.
     */
    internal var autoColorTransform: ColorSpaceTransform? = null
    internal var autoColorGains: RggbChannelVector? = null
    private var focusLocked = false
    internal var tapActive = false
    private var focusLockRequested = false
    internal var focusCompletion: ((Boolean, String, JSONObject) -> Unit)? = null
    internal var focusTriggered = false
    /**
     * cancelTapFocus increments it, so a pending focus timeout built with an older value does
     * nothing.
     */
    internal var focusGeneration = 0
    private var focusRegion: Rect? = null
    /**
     * Atomic because stop, close and scheduleStart may run on any thread; each of them increments
     * it, which cancels any scheduled start that has not fired yet.
     */
    private val scheduledGeneration = AtomicInteger(0)
    /**
     * One of AUTO, MANUAL, FOCUSING, LOCKED, CONTINUOUS or FAILED, read by remoteState from other
     * threads.
     */
    @Volatile private var focusStatus = "AUTO"
    internal var requestGeneration = 0
    /**
     * At most one remote change is in flight, and applyRemote rejects new requests while this is
     * set.
     */
    internal var remoteCompletion: ((Boolean, String, JSONObject) -> Unit)? = null
    var takeTiming = JSONObject()
    /**
     * Stays 1280×720 until selectPreviewSize finds a size for the current aspect.
     */
    @Volatile internal var previewSize = Size(1280, 720)
    /**
     * One callback instance serves every preview, record, trigger and confirmation request.
     */
    internal val captureCallback = CameraCaptureCallback(this)

    /**
     * Runs on the caller's thread up to the post, and the camera work runs on handler. If the
     * texture is not ready yet, a listener calls open again when it becomes available. Returning
     * false from onSurfaceTextureDestroyed tells TextureView not to release the SurfaceTexture
     * itself.
     */
    fun open() {
        if (openGate.isClosed()) return
        if (!texture.isAvailable) {
            texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open()
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = updateTransform()
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = false
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }
            return
        }
        updateTransform()
        handler.post {
            // A null token means the gate is closed or another open owns it, so this attempt is
            // dropped.
            val token = openGate.begin() ?: return@post
            try {
                val selected = chooseId() ?: error("No camera available")
                PendingRecordingJournal.recover(context)
                cameraId = selected
                selectPreviewSize(selected)
                audio.start()
                // close may have run while the steps above were executing. Because close skips
                // quitting the worker while an open is pending, this path quits it instead.
                if (openGate.isClosed()) { worker.quitSafely(); return@post }
                manager.openCamera(selected, CameraDeviceStateCallback(this, token), handler)
            } catch (error: Exception) {
                // Only the holder of a still-current token reports the failure, so a superseded
                // open fails silently.
                if (openGate.isClosed()) worker.quitSafely()
                if (openGate.fail(token, null)) { ready = false; Log.e("PhoneCamCamera", "Camera open failed", error); onState("Camera open failed: ${error.message}") }
            }
        }
    }

    /**
     * Prefers the first back-facing id and otherwise takes the first id of any facing. It returns
     * null only when cameraIdList is empty.
     */
    private fun chooseId(): String? = manager.cameraIdList.firstOrNull {
        manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } ?: manager.cameraIdList.firstOrNull()

    /**
     * Lists up to 8 distinct recordable sizes, such as "1920×1080", for the current aspect and
     * codec. The inner return hands back an empty list when no camera exists.
     */
    fun capabilities(id: String, name: String): Protocol.Capability { return Protocol.Capability(
        id,
        name,
        recordableSizes(cameraId ?: chooseId() ?: return Protocol.Capability(id, name, emptyList()), videoCodec)
            .filter { matchesAspect(it, recordAspect) }.map { "${it.width}×${it.height}" }.distinct().take(8),
    ) }

    /**
     * Accepts a size whose width/height differs from the label's ratio by less than 0.025.
     * Examples: 1920×1088 gives 1.765 against 1.778 and counts as 16:9, and 2560×1080 gives 2.370
     * against 2.39 and counts as 2.39:1.
     */
    private fun matchesAspect(size: Size, label: String): Boolean =
        abs(size.width.toDouble() / size.height - (aspectRatios[label] ?: (16.0 / 9.0))) < 0.025

    /**
     * Keeps an aspect only if both an encoder-recordable size and a SurfaceTexture preview size
     * match it. The result is never empty, since it falls back to 16:9.
     */
    fun supportedAspects(): List<String> {
        val id = cameraId ?: chooseId() ?: return listOf("16:9")
        val sizes = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return listOf("16:9")
        val encoderSizes = recordableSizes(id, videoCodec)
        return aspectRatios.keys.filter { label ->
            encoderSizes.any { matchesAspect(it, label) } &&
                (sizes.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()).any { matchesAspect(it, label) }
        }.ifEmpty { listOf("16:9") }
    }

    fun setAspect(label: String) {
        // Changes are allowed only when no take is recording or warming up, and only for a
        // different, supported label.
        if (!recording && warm.phase == WarmTake.Phase.IDLE && label in supportedAspects() && label != recordAspect) {
            recordAspect = label; selectPreviewSize(cameraId ?: chooseId() ?: return)
            if (!recording) handler.post { preview() }
            texture.post { updateTransform() }
        }
    }

    /**
     * Picks the largest matching preview size no wider than 1280. Failing that, it picks the
     * matching size whose width is closest to 1280, and otherwise it keeps the previous size.
     * Example for 1:1 with only 1440×1440 and 2160×2160 offered: the first filter is empty, so
     * 1440×1440 wins.
     */
    private fun selectPreviewSize(id: String) {
        val sizes = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        previewSize = sizes.filter { matchesAspect(it, recordAspect) && it.width <= 1280 }
            .maxByOrNull { it.width * it.height }
            ?: sizes.filter { matchesAspect(it, recordAspect) }.minByOrNull { abs(it.width - 1280) } ?: previewSize
    }

    /**
     * Normalizes first so codec, aspect and quality are mutually valid, then picks the first
     * recordable size with the target width. It throws if none exists, and prepare turns that into
     * a failed prepare.
     */
    private fun recordingSize(id: String): Size {
        normalizeRecordingSettings()
        val sizes = recordableSizes(id, videoCodec)
        val target = when (recordQuality) { "4K" -> 3840; "720p" -> 1280; else -> 1920 }
        return sizes.firstOrNull { matchesAspect(it, recordAspect) && it.width == target }
            ?: error("No encoder-compatible $recordQuality/$recordAspect recording size")
    }

    /**
     * A size qualifies only if it is offered for both MediaRecorder and MediaCodec outputs and at
     * least one encoder of the MIME type, matched exactly here, reports that size at 30 fps.
     * runCatching turns capability lookups that throw into "unsupported".
     */
    private fun recordableSizes(id: String, codec: String): List<Size> {
        val map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
        val input = (map.getOutputSizes(MediaCodec::class.java) ?: emptyArray()).toSet()
        val mime = if (codec == "H.265") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder && it.supportedTypes.contains(mime) }
        return (map.getOutputSizes(MediaRecorder::class.java) ?: emptyArray()).filter { size ->
            size in input && encoders.any { encoder ->
                runCatching {
                    encoder.getCapabilitiesForType(mime).videoCapabilities
                        .areSizeAndRateSupported(size.width, size.height, 30.0)
                }.getOrDefault(false)
            }
        }
    }

    /** Selects only resolution/aspect values accepted by both CameraManager and the requested encoder. */
    fun normalizeRecordingSettings() {
        // Order matters: the codec falls back first because supportedAspects and
        // supportedQualities both depend on videoCodec, and the aspect is settled before qualities
        // because they are filtered by recordAspect. Without a camera it does nothing.
        val id = cameraId ?: chooseId() ?: return
        if (videoCodec == "H.265" && !supportsHevc()) videoCodec = "H.264"
        val aspects = supportedAspects(); if (recordAspect !in aspects) recordAspect = aspects.first()
        val qualities = supportedQualities()
        if (recordQuality !in qualities) {
            val old = recordQuality
            recordQuality = if ("1080p" in qualities) "1080p" else qualities.firstOrNull()
                ?: error("No supported recording resolution")
            Log.w("PhoneCamRecorder", "Normalized unsupported $old to $recordQuality/$recordAspect for camera $id codec=$videoCodec")
        }
    }

    /**
     * Returns null until the TextureView has a SurfaceTexture. The buffer size is reset on every
     * call so that a changed previewSize applies to the next session.
     */
    private fun getPreviewSurface(): Surface? = texture.surfaceTexture?.let {
        it.setDefaultBufferSize(previewSize.width, previewSize.height)
        previewSurface ?: Surface(it).also { surface -> previewSurface = surface }
    }

    /**
     * Fills every request built here from the engine's fields. Callers may override AF_TRIGGER
     * afterwards. The tag is set before the camera lookup, so without a camera the request carries
     * only the tag.
     */
    internal fun applyControls(request: CaptureRequest.Builder) {
        request.setTag(CaptureTag(requestGeneration, focusGeneration))
        val id = cameraId ?: chooseId() ?: return
        val c = manager.getCameraCharacteristics(id)
        request.set(CaptureRequest.FLASH_MODE, if (torch && c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { bounds ->
            val z = zoom.coerceIn(1f, maxZoom())
            // A centered crop of the active array divided by zoom; for example a 4000×3000 array
            // at zoom 2 gives a 2000×1500 crop around the center.
            val cropW = (bounds.width() / z).toInt(); val cropH = (bounds.height() / z).toInt()
            request.set(CaptureRequest.SCALER_CROP_REGION, Rect(bounds.centerX() - cropW / 2, bounds.centerY() - cropH / 2,
                bounds.centerX() + cropW / 2, bounds.centerY() + cropH / 2))
        }
        val step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 1f
        val evRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // The EV bias is converted to compensation steps. For example, a 1/3 EV step and +1.0 EV
        // give 3 steps, clamped to the device range, and the value collapses to 0 when no range is
        // reported.
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (exposureBiasEV / step).roundToInt().coerceIn(evRange?.lower ?: 0, evRange?.upper ?: 0))
        val l = limits()
        if (l?.manualSensor == true && manualIso != null && manualShutterNs != null) {
            request.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            val iso = manualIso!!
            // When a range is missing, the value itself serves as both bounds, so it passes
            // through unclamped.
            request.set(CaptureRequest.SENSOR_SENSITIVITY, iso.coerceIn(l.iso?.lower ?: iso, l.iso?.upper ?: iso))
            val shutter = manualShutterNs!!
            request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutter.coerceIn(l.shutterNs?.lower ?: shutter, l.shutterNs?.upper ?: shutter))
        } else request.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
        if (manualFocus != null && l?.minFocus?.let { it > 0f } == true) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocus!!.coerceIn(0f, l.minFocus))
        } else if (tapActive || focusLocked) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        } else {
            val modes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
            request.set(CaptureRequest.CONTROL_AF_MODE, when {
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO in modes -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE in modes -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                else -> CaptureRequest.CONTROL_AF_MODE_AUTO
            })
        }
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        focusRegion?.let { region ->
            if ((c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0)
                // Weight 1000 is the Camera2 maximum metering weight; each region array is set
                // only if the device supports at least one region.
                request.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(region, 1000)))
            // AE metering follows the tap region only while exposure is fully automatic.
            if (manualIso == null && manualShutterNs == null && (c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) > 0)
                request.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(MeteringRectangle(region, 1000)))
        }
        val awb = whiteBalanceModes[wb] ?: CaptureRequest.CONTROL_AWB_MODE_AUTO
        // Kelvin mode maps 2500..9500 K to t = (6500 − K) / 4500, scaling red by (1 − 0.35t) and
        // blue by (1 + 0.65t), each floored at 0.5. At 2500 K, t ≈ 0.889, so red ×0.689 and blue
        // ×1.578. At 6500 K the seed gains are unchanged, and at 9500 K, t ≈ −0.667, so red ×1.233
        // and blue ×0.567.
        if (wbKelvin != null && l?.manualColor == true && autoColorGains != null && autoColorTransform != null) {
            val t = ((6500f - wbKelvin!!.coerceIn(2500, 9500)) / 4500f).coerceIn(-1f, 1f)
            val seed = autoColorGains!!
            request.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
            request.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
            request.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, autoColorTransform)
            request.set(CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(
                (seed.red * (1f - 0.35f * t)).coerceAtLeast(0.5f), seed.greenEven, seed.greenOdd,
                (seed.blue * (1f + 0.65f * t)).coerceAtLeast(0.5f)))
        } else {
            // A preset the device does not list falls back to AWB AUTO.
            request.set(CaptureRequest.CONTROL_AWB_MODE, if (awb in (l?.wbModes ?: intArrayOf()))
                awb else CaptureRequest.CONTROL_AWB_MODE_AUTO)
        }
    }

    /**
     * Replaces any current session with a preview-only one. If the camera or surface is missing it
     * returns early with ready left false.
     */
    internal fun preview() {
        ready = false
        val cam = camera ?: return; val surface = getPreviewSurface() ?: return
        val epoch = sessionEpoch.next(); session?.close(); session = null
        try {
            cam.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    // Both the epoch and the camera identity must still match; otherwise this
                    // session belongs to a replaced configuration and is closed at once.
                    if (!sessionEpoch.current(epoch, cam, camera)) { configured.close(); return }
                    session = configured
                    try {
                        configured.setRepeatingRequest(cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(surface); applyControls(this)
                        }.build(), captureCallback, handler)
                    } catch (error: Exception) {
                        ready = false; Log.e("PhoneCamRecorder", "Preview repeating request failed", error)
                        onState("Preview failed: ${error.message}")
                    }
                }
                override fun onConfigureFailed(failed: CameraCaptureSession) {
                    failed.close(); if (!sessionEpoch.current(epoch, cam, camera)) return
                    // A pending remote settings change is failed here, so its caller is not left
                    // waiting for the timeout.
                    ready = false; remoteCompletion?.invoke(false, "Preview configuration failed", remoteState())
                    remoteCompletion = null; onState("Preview failed")
                }
            }, handler)
        } catch (error: Exception) {
            Log.e("PhoneCamRecorder", "Preview session creation failed", error)
            onState("Preview failed: ${error.message}")
        }
    }

    /**
     * Re-applies the control fields. When not recording it rebuilds the whole preview session;
     * while recording it only swaps the repeating record request on the existing session.
     */
    fun refreshControls() {
        handler.post {
            // During warm-up the session is being replaced for the take, so control refreshes are
            // skipped.
            if (warm.phase in listOf(WarmTake.Phase.PREPARING, WarmTake.Phase.PREPARED, WarmTake.Phase.SCHEDULED)) return@post
            if (!recording) return@post preview()
            val cam = camera ?: return@post; val surface = getPreviewSurface() ?: return@post
            val recorder = activeRecorder ?: return@post; val currentSession = session ?: return@post
            try {
                currentSession.setRepeatingRequest(cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(surface); addTarget(recorder.surface); applyControls(this)
                }.build(), captureCallback, handler)
            } catch (error: Exception) { onState("Manual control failed: ${error.message}") }
        }
    }

    /**
     * Copies and clears the list before invoking, so a completion that queues another prepare is
     * not run in this pass and the list is not changed while being iterated.
     */
    internal fun finishPrepare(success: Boolean, error: String) {
        prepareCallbacks.toList().also { prepareCallbacks.clear() }.forEach { it(success, error) }
    }

    /** Reserves the camera for a take and builds its recorder and record session ahead of the start. */
    fun prepare(owner: String, takeId: String, metadata: JSONObject = JSONObject(), completion: (Boolean, String) -> Unit) {
        // Runs on handler. A DUPLICATE request for the same take either waits with the first one
        // while it is still PREPARING, or is answered with success.
        handler.post { when (warm.begin(owner, takeId)) {
            WarmTake.Begin.BUSY -> completion(false, "Camera reserved or recording")
            WarmTake.Begin.DUPLICATE ->
                if (warm.phase == WarmTake.Phase.PREPARING) prepareCallbacks.add(completion) else completion(true, "")
            WarmTake.Begin.NEW -> {
                val generation = warm.generation
                val prepareBegin = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
                prepareCallbacks.add(completion)
                val cam = camera
                // A take can be prepared only from a ready preview with no recorder, no running
                // recording and an open camera; otherwise the reservation is released at once.
                if (!ready || activeRecorder != null || recording || cam == null) {
                    warm.reset(generation); finishPrepare(false, "Camera not ready"); return@post
                }
                // Any tap focus is cancelled and ready is cleared, which blocks applyRemote and
                // focusPoint while the record session is built.
                cancelTapFocus("Camera preparing"); stopRequested = false; ready = false
                val surface = getPreviewSurface() ?: run {
                    warm.reset(generation); finishPrepare(false, "Preview not ready"); return@post
                }
                val size = try { recordingSize(cam.id) } catch (error: Exception) {
                    Log.e("PhoneCamRecorder", "Recording size failed", error)
                    warm.reset(generation); finishPrepare(false, error.message ?: "Recording size unavailable"); preview(); return@post
                }
                // Base bitrates are 35, 12 and 6 Mbit/s by width, scaled by tier. For example
                // 1080p at MAX gives 12 × 1.6 = 19,200,000 bit/s, and 4K at ECONOMY gives
                // 21,000,000.
                val megabits = when {
                    size.width >= 3840 -> 35; size.width >= 1920 -> 12; else -> 6
                }
                val bitsPerSecond = (megabits * 1_000_000f * when (videoQuality) { "ECONOMY" -> .6f; "MAX" -> 1.6f; else -> 1f }).toInt()
                val codec = if (videoCodec == "H.265" && supportsHevc()) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
                val aacProfile = if (audioCodec == "HE-AAC" && supportsHeAac()) MediaCodecInfo.CodecProfileLevel.AACObjectHE
                    else MediaCodecInfo.CodecProfileLevel.AACObjectLC
                // Null means the recorder gets no audio input: the microphone is disabled or has
                // no channels.
                val audioInput = audio.takeIf { audioEnabled && it.channels > 0 }
                val clipId = metadata.optString("clipId", UUID.randomUUID().toString())
                // The completion captures this variable, which is assigned after construction.
                // Comparing it by identity with activeRecorder makes the completion of a replaced
                // or aborted recorder a no-op.
                var createdRecorder: CodecRecorder? = null
                val recorder = try { CodecRecorder(context, size, bitsPerSecond, codec, audioInput, audioBitrate,
                    aacProfile, relativeRotation(),
                    takeId, clipId) { saved, error ->
                        handler.post {
                            if (activeRecorder !== createdRecorder) return@post
                            activeRecorder = null; preparedRecordRequest = null; warm.reset(generation)
                            // A failed save tears down the record session and falls back to
                            // preview; stopRequested is set so that a later stop does nothing.
                            if (!saved) {
                                recording = false; ready = false; stopRequested = true
                                runCatching { session?.stopRepeating() }; session?.close(); session = null
                                runCatching { preview() }.onFailure { Log.e("PhoneCamRecorder", "Preview recovery failed", it) }
                            }
                            onState(if (saved) "SAVED LOCALLY" else "Recording failed: $error")
                        }
                    } } catch (error: Exception) {
                    Log.e("PhoneCamRecorder", "Recorder setup failed size=$size codec=$codec audio=$audioCodec", error)
                    warm.reset(generation); finishPrepare(false, "Recorder setup failed: ${error.message}")
                    runCatching { preview() }; onState("Recorder setup failed: ${error.message}"); return@post
                }
                createdRecorder = recorder
                // Caller metadata is copied into the recorder's timing before the engine's own
                // timing keys are added.
                metadata.keys().forEach { recorder.timing.put(it, metadata.get(it)) }
                recorder.timing.put("prepareBeginMonoMs", prepareBegin)
                    .put("preparedOwner", owner).put("takeId", takeId)
                // The recorder is installed and the epoch advanced before the old session closes,
                // so the preview session's callbacks turn stale.
                activeRecorder = recorder; val epoch = sessionEpoch.next(); session?.close(); session = null
                try {
                cam.createCaptureSession(listOf(surface, recorder.surface),
                    CameraSessionStateCallback(this, recorder, generation, epoch, cam, surface, size), handler) } catch (error: Exception) { failPreparation(generation, "Record session creation failed: ${error.message}") }
                // The 5500 ms timeout is measured from prepareBegin rather than from this post; if
                // setup already took 1200 ms, the timer fires after 4300 ms. It fails the take
                // only if the same generation is still PREPARING.
                handler.postDelayed({ if (generation == warm.generation && warm.phase == WarmTake.Phase.PREPARING) {
                    failPreparation(generation, "Prepared capture confirmation timed out")} }, (prepareBegin + 5500 - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
            }
        } }
    }

    /**
     * Acts only on the current generation while still PREPARING, so late or repeated failures do
     * nothing. It mirrors the warm branch of stop and then restores preview.
     */
    internal fun failPreparation(generation: Int, error: String) {
        if (generation == warm.generation && warm.phase == WarmTake.Phase.PREPARING) {
            Log.e("PhoneCamRecorder", error); warm.reset(generation); ready = false; stopRequested = true
            sessionEpoch.next(); session?.close(); session = null
            activeRecorder?.abortPrepared(); activeRecorder = null; preparedRecordRequest = null
            finishPrepare(false, error); runCatching { preview() }
                .onFailure { Log.e("PhoneCamRecorder", "Prepared preview recovery failed", it) }
        }
    }

    /**
     * The acceptance answer is sent immediately, and the dispatch runs at atMonoMs on the
     * monotonic clock. A time already past is clamped to zero delay.
     */
    fun schedulePreparedStart(
        owner: String,
        take: String,
        atMonoMs: Double,
        timing: JSONObject,
        onAccepted: (Boolean, String) -> Unit,
        onDispatch: () -> Unit,
    ) {
        handler.post {
            when (warm.acceptStart(owner, take, atMonoMs, SystemClock.elapsedRealtimeNanos() / 1_000_000.0)) {
                WarmTake.Start.REJECTED -> onAccepted(false, "Start rejected: unprepared, owner mismatch or late")
                WarmTake.Start.DUPLICATE -> onAccepted(true, "")
                WarmTake.Start.FIRST -> {
                    val generation = warm.generation
                    onAccepted(true, "")
                    // commit fails if a stop, failure or new take changed the generation or phase
                    // after acceptance, and the start is then dropped.
                    handler.postDelayed({
                        if (!warm.commit(generation)) return@postDelayed
                        val recorder = activeRecorder ?: return@postDelayed
                        try {
                            // Timing stamps bracket each step: the start call, the recorder start,
                            // the repeating record request and the return.
                            timing.keys().forEach { recorder.timing.put(it, timing.get(it)) }
                            recorder.timing.put("startCallMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            recorder.start()
                            val request = preparedRecordRequest ?: error("Prepared recording request missing")
                            recorder.timing.put("recordingRequestMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            session?.setRepeatingRequest(request, captureCallback, handler)
                                ?: error("Prepared session missing")
                            recorder.timing.put("startReturnMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            onDispatch()
                        } catch (error: Exception) {
                            Log.e("PhoneCamRecorder", "Prepared start failed", error)
                            // Any failure during dispatch goes through stop, which tears down
                            // whatever part of the take had started.
                            stop(); onState("Prepared start failed: ${error.message}")
                        }
                    }, (atMonoMs - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
                }
            }
        }
    }

    /** Prepares a take owned by this device and starts it shortly after preparation succeeds. */
    fun start(takeId: String) {
        // The start time is set 350 ms after the moment preparation succeeds, not after this call.
        // takeTiming serves as both the prepare metadata and the start timing.
        prepare("LOCAL", takeId, takeTiming) { accepted, error -> if (accepted) schedulePreparedStart(
            "LOCAL", takeId, SystemClock.elapsedRealtimeNanos() / 1_000_000.0 + 350, takeTiming,
            { acknowledged, reason -> if (!acknowledged) onState("Recording failed: $reason") }, {},
        ) else onState("Recording failed: $error") }
    }
    /** Starts a local take at [atMonoMs] unless a later schedule, stop or close supersedes it. */
    fun scheduleStart(takeId: String, atMonoMs: Double, onDispatch: () -> Unit) {
        // Each call replaces earlier schedules, and stop and close also increment the counter, so
        // only the latest pending schedule can fire.
        val generation = scheduledGeneration.incrementAndGet()
        handler.postDelayed({
            if (generation == scheduledGeneration.get()) {
                start(takeId)
                onDispatch()
            }
        }, (atMonoMs - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
    }
    fun stop() {
        // Incremented on the calling thread before any posting, so a pending scheduleStart is
        // cancelled even if the camera thread is busy.
        scheduledGeneration.incrementAndGet()
        val stopRecording = Runnable {
            if (stopRequested) return@Runnable
            cancelTapFocus("Recording stopped")
            stopRequested = true
            // A take still warming up is cancelled rather than finalized: its recorder is aborted,
            // queued prepare completions fail, and preview returns.
            if (warm.phase in listOf(WarmTake.Phase.PREPARING, WarmTake.Phase.PREPARED, WarmTake.Phase.SCHEDULED)) {
                warm.reset(warm.generation); sessionEpoch.next(); session?.close(); session = null
                activeRecorder?.abortPrepared(); activeRecorder = null; preparedRecordRequest = null
                finishPrepare(false, "Preparation cancelled"); preview(); return@Runnable
            }
            if (!recording && activeRecorder == null) return@Runnable
            recording = false
            // The repeating request is stopped before the session closes and the recorder stops.
            // The recorder's own completion later posts SAVED LOCALLY or a failure.
            runCatching { session?.stopRepeating() }
            session?.close(); session = null
            activeRecorder?.stop(); onState("FINALIZING"); preview()
        }
        // Run inline when already on the camera thread.
        if (Looper.myLooper() == handler.looper) {
            stopRecording.run()
        } else {
            handler.post(stopRecording)
        }
    }

    /**
     * Combines sensor orientation, defaulting to 90 when unknown, with display rotation. Examples:
     * sensor 90 at ROTATION_90 gives 0, and sensor 90 at ROTATION_270 gives (90 − 270 + 360) % 360
     * = 180.
     */
    private fun relativeRotation(): Int {
        val sensor = cameraId?.let { manager.getCameraCharacteristics(it).get(CameraCharacteristics.SENSOR_ORIENTATION) } ?: 90
        val display = when (texture.display?.rotation ?: Surface.ROTATION_0) {
            1 -> 90; 2 -> 180; 3 -> 270; else -> 0
        }
        return (sensor - display + 360) % 360
    }

    /**
     * Swaps width and height when the sensor is mounted at 90 or 270, so 1280×720 becomes
     * 720×1280.
     */
    fun previewCaptureSize(): Size {
        val sensor = cameraId?.let { manager.getCameraCharacteristics(it).get(CameraCharacteristics.SENSOR_ORIENTATION) } ?: 90
        return if (sensor % 180 == 0) previewSize else Size(previewSize.height, previewSize.width)
    }

    /**
     * Null until the preview surface exists, and also once it is no longer valid.
     */
    fun previewSourceSurface(): Surface? = previewSurface?.takeIf { it.isValid }

    /**
     * Adding 270 modulo 360 is the same as subtracting 90; a relative rotation of 90 yields 0.
     */
    fun previewRotationDegrees(): Int = (relativeRotation() + 270) % 360

    /**
     * Works in two passes. It first resizes the TextureView to the buffer's aspect so that it
     * covers the parent, then returns. The matrix is applied on a later call once the view has
     * that size, for example from the size-changed listener installed by open.
     */
    fun updateTransform() {
        val parent = texture.parent as? FrameLayout ?: return
        if (!(texture.isAvailable && parent.width != 0 && parent.height != 0)) return
        val rotation = texture.display?.rotation ?: Surface.ROTATION_0
        // In portrait rotations the landscape buffer is shown upright, so the aspect is
        // height/width; 1280×720 at ROTATION_0 gives 0.5625.
        val bufferAspect = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            previewSize.width.toFloat() / previewSize.height else previewSize.height.toFloat() / previewSize.width
        val viewAspect = parent.width.toFloat() / parent.height
        val targetWidth: Int
        val targetHeight: Int
        // The view is sized to cover the parent and overflows one axis, which center gravity
        // crops. For example, a 1080×1920 parent with a 960×720 buffer at ROTATION_0 gets a
        // bufferAspect of 0.75, so the view becomes 1440×1920.
        if (viewAspect >= bufferAspect) {
            targetWidth = parent.width
            targetHeight = (targetWidth / bufferAspect).roundToInt()
        } else {
            targetHeight = parent.height
            targetWidth = (targetHeight * bufferAspect).roundToInt()
        }
        if (texture.width != targetWidth || texture.height != targetHeight) {
            texture.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER)
            return
        }
        val width = texture.width.toFloat(); val height = texture.height.toFloat()
        val matrix = Matrix()
        when (rotation) {
            // For landscape rotations the buffer rectangle is centered on the view, the view is
            // mapped onto it, the result is scaled to fill, and it is then rotated opposite to the
            // display rotation.
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                val view = RectF(0f, 0f, width, height)
                val buffer = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
                buffer.offset(width / 2f - buffer.centerX(), height / 2f - buffer.centerY())
                matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL)
                // Scale so the rotated buffer fills the view.
                val scale = maxOf(height / previewSize.height, width / previewSize.width)
                matrix.postScale(scale, scale, width / 2f, height / 2f)
                matrix.postRotate(if (rotation == Surface.ROTATION_90) -90f else 90f, width / 2f, height / 2f)
            }
            Surface.ROTATION_180 -> matrix.postRotate(180f, width / 2f, height / 2f)
        }
        texture.setTransform(matrix)
    }

    /**
     * The gate is closed and scheduled starts are cancelled at once on the calling thread. The
     * teardown is posted, so it runs after work already queued on handler.
     */
    fun close() {
        if (!closeRequested.compareAndSet(false, true)) return
        val pendingOpen = openGate.close()
        scheduledGeneration.incrementAndGet()
        handler.post {
            // Posted work runs on handler's looper, so stop runs inline here before the session,
            // camera, surface and audio are released.
            stop(); sessionEpoch.next(); ready = false; session?.close(); session = null
            camera?.close(); camera = null; previewSurface?.release(); previewSurface = null; audio.close()
            // A pending open quits the worker itself once it sees the closed gate.
            if (!pendingOpen) worker.quitSafely()
        }
    }

    /**
     * Throws when the device has no camera at all.
     */
    internal fun characteristics(): CameraCharacteristics =
        manager.getCameraCharacteristics(cameraId ?: chooseId() ?: error("No camera"))

    /**
     * The device's digital zoom maximum, clamped to 1..10, with 1 used when unreported.
     */
    fun maxZoom(): Float = (characteristics().get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f).coerceIn(1f, 10f)

    /**
     * Describes what a remote client may set. When values are missing it falls back to an ISO
     * range of 100..100 and a shutter range of 0.0001 s..1/30 s.
     */
    fun remoteCaps(): JSONObject {
        val limits = limits(); val c = characteristics()
        val step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 1f
        val range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // The longest shutter is capped at 1/30 s; a device reporting 0.5 s still advertises
        // 0.0333. Bias limits are steps times step size, so −12..12 with a 1/6 step gives −2..2
        // EV.
        return JSONObject().put("qualities", JSONArray(supportedQualities())).put("aspects", JSONArray(supportedAspects()))
            .put("codecs", JSONArray(if (supportsHevc()) listOf("H.264", "H.265") else listOf("H.264")))
            .put("videoTiers", JSONArray(listOf("ECONOMY", "HIGH", "MAX")))
            .put("minZoom", 1).put("maxZoom", maxZoom()).put("exposure", limits?.manualSensor == true)
            .put("focus", (limits?.minFocus ?: 0f) > 0f)
            .put("whiteBalance", limits?.manualColor == true)
            .put("tapFocus", supportsTapFocus())
            .put("whiteBalancePresets", JSONArray(supportedWhiteBalancePresets()))
            .put("torch", c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true)
            .put("audioCodecs", JSONArray(if (supportsHeAac()) listOf("AAC-LC", "HE-AAC") else listOf("AAC-LC")))
            .put("audioBitrates", JSONArray(listOf(96000, 160000, 256000)))
            .put("minISO", limits?.iso?.lower ?: 100).put("maxISO", limits?.iso?.upper ?: 100)
            .put("minShutterSeconds", (limits?.shutterNs?.lower ?: 100_000L) / 1_000_000_000.0)
            .put("maxShutterSeconds", minOf((limits?.shutterNs?.upper ?: 33_333_333L) / 1_000_000_000.0, 1.0 / 30.0))
            .put("minBias", (range?.lower ?: 0) * step).put("maxBias", (range?.upper ?: 0) * step)
    }

    /**
     * Lists qualities in ascending width, keeping only those with a recordable size for the
     * current codec and aspect, and returns empty without a camera.
     */
    private fun supportedQualities(): List<String> {
        val id = cameraId ?: chooseId() ?: return emptyList()
        val encoderSizes = recordableSizes(id, videoCodec)
        return listOf("720p" to 1280, "1080p" to 1920, "4K" to 3840)
            .filter { (_, width) -> encoderSizes.any { it.width == width && matchesAspect(it, recordAspect) } }
            .map { it.first }
    }

    /**
     * Keeps only presets whose AWB mode the camera lists, in the map's order.
     */
    private fun supportedWhiteBalancePresets(): List<String> {
        val available = limits()?.wbModes ?: intArrayOf()
        return whiteBalanceModes.filterValues { it in available }.keys.toList()
    }

    fun remoteState(): JSONObject {
        // Manual focus is reported as the fraction manualFocus / minFocus. A fixed-focus lens uses
        // 1 as the divisor, so the reported position stays 0.
        val l = limits(); val fMax = l?.minFocus?.takeIf { it > 0f } ?: 1f
        val displayedWb = when {
            wbKelvin != null -> "CUSTOM"
            wb in supportedWhiteBalancePresets() -> wb
            else -> "AUTO"
        }
        // A REALTIME source means sensor timestamps share the elapsedRealtimeNanos time base,
        // which is what the reported domain says.
        val sensorTimestampKind = characteristics().get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        return JSONObject().put("quality", recordQuality).put("aspect", recordAspect)
            .put("videoTier", videoQuality).put("codec", videoCodec).put("microphone", audioEnabled)
            .put("audioCodec", audioCodec).put("audioBitrate", audioBitrate)
            .put("torch", torch).put("zoom", zoom).put("exposureBias", exposureBiasEV)
            .put("manualExposure", manualIso != null && manualShutterNs != null).put("iso", manualIso ?: measuredIso)
            .put("shutterSeconds", (manualShutterNs ?: measuredShutterNs) / 1e9)
            .put("manualFocus", manualFocus != null).put("focusPosition", (manualFocus ?: 0f) / fMax)
            .put("manualWhiteBalance", wbKelvin != null).put("whiteBalanceKelvin", wbKelvin ?: 5500)
            .put("whiteBalancePreset", displayedWb)
            .put("focusLocked", focusLocked).put("focusStatus", if (manualFocus != null) "MANUAL" else focusStatus)
            .put("afState", actualAfState).put("measuredISO", measuredIso)
            .put("measuredShutterSeconds", measuredShutterNs / 1e9).put("sensorTimestampNs", sensorTimestampNs)
            .put("sensorTimestampDomain", if (sensorTimestampKind ==
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) "elapsedRealtimeNanos" else
                    "camera sensor unknown")
    }

    /**
     * Runs on handler. Every require below runs before the first assignment, so a rejected payload
     * leaves the engine's settings unchanged.
     */
    fun applyRemote(settings: JSONObject, completion: (Boolean, String, JSONObject) -> Unit) {
        handler.post {
            try {
                val quickControl = setOf("zoom", "exposureBias", "manualExposure", "iso", "shutterSeconds", "manualFocus", "focusPosition", "manualWhiteBalance", "whiteBalanceKelvin", "whiteBalancePreset", "torch")
                // Changes are refused during warm-up, while another remote request is pending, or
                // when a recording payload contains anything beyond the quick controls.
                check(ready && warm.phase in listOf(WarmTake.Phase.IDLE, WarmTake.Phase.COMMITTED) && (!recording || settings.keys().asSequence().all { it in quickControl }) && remoteCompletion == null) { "Camera preparing or format locked during recording" }
                val caps = remoteCaps()
                val booleans = setOf("microphone", "manualExposure", "manualFocus", "manualWhiteBalance", "torch")
                val options = mapOf(
                    "quality" to listOf("720p", "1080p", "4K"),
                    "aspect" to supportedAspects(),
                    "videoTier" to listOf("ECONOMY", "HIGH", "MAX"),
                    "codec" to if (supportsHevc()) listOf("H.264", "H.265") else listOf("H.264"),
                    "whiteBalancePreset" to supportedWhiteBalancePresets(),
                    "audioCodec" to if (supportsHeAac()) listOf("AAC-LC", "HE-AAC") else listOf("AAC-LC"),
                )
                val ranges = mapOf(
                    "zoom" to (1.0 to maxZoom().toDouble()),
                    "iso" to (caps.getDouble("minISO") to caps.getDouble("maxISO")),
                    "shutterSeconds" to (caps.getDouble("minShutterSeconds") to caps.getDouble("maxShutterSeconds")),
                    "focusPosition" to (0.0 to 1.0),
                    "whiteBalanceKelvin" to (2500.0 to 9500.0),
                    "exposureBias" to (caps.getDouble("minBias") to caps.getDouble("maxBias")),
                )
                // Each key is checked by its kind, and a key outside booleans, options,
                // audioBitrate and ranges is rejected as unsupported.
                settings.keys().forEach { key ->
                    val value = settings.get(key)
                    when {
                        key in booleans -> require(value is Boolean) { "Invalid $key" }
                        // The bitrate must be an integral number from the allowed set; 160000.0
                        // passes, while 160000.5 fails the integral check.
                        key == "audioBitrate" -> require(value is Number && value.toDouble().isFinite() &&
                            value.toDouble() == value.toLong().toDouble() && value.toLong() in listOf(96000L, 160000L, 256000L)) { "Unsupported audio bitrate" }
                        key in options -> require(value is String && value in options.getValue(key)) { "Unsupported $key" }
                        else -> {
                            val range = ranges[key] ?: error("Unsupported setting $key")
                            require(value is Number) { "Invalid $key" }
                            val number = value.toDouble()
                            require(number.isFinite() && number >= range.first && number <= range.second) { "Out of range $key" }
                        }
                    }
                }
                // Each manual mode is judged by its effective value, which is the payload flag
                // when present and otherwise the current state, so enabling it is refused on
                // unsupported cameras.
                require(!settings.optBoolean("manualExposure", manualIso != null) || caps.getBoolean("exposure")) { "Manual exposure unsupported" }
                require(!settings.optBoolean("manualFocus", manualFocus != null) || caps.getBoolean("focus")) { "Manual focus unsupported" }
                require(!settings.optBoolean("manualWhiteBalance", wbKelvin != null) || caps.getBoolean("whiteBalance")) { "Manual white balance unsupported" }
                require(!settings.optBoolean("manualWhiteBalance", wbKelvin != null) ||
                    (autoColorTransform != null && autoColorGains != null)) { "White balance capture calibration unavailable" }
                // A preset is accepted only when the same payload neither turns manual white
                // balance on nor sets a Kelvin value.
                require(!settings.has("whiteBalancePreset") || (!settings.optBoolean("manualWhiteBalance", false) &&
                    !settings.has("whiteBalanceKelvin"))) { "Choose a white balance preset or manual Kelvin, not both" }
                require(!settings.has("torch") || caps.getBoolean("torch")) { "Torch unavailable on this camera" }
                val requestedAspect = settings.optString("aspect", recordAspect)
                val requestedQuality = settings.optString("quality", recordQuality)
                val targetWidth = when (requestedQuality) { "4K" -> 3840; "720p" -> 1280; else -> 1920 }
                // The requested codec, aspect and quality are merged with the current ones, and
                // the combination must have a recordable size whenever any of them changes.
                val id = cameraId ?: chooseId()!!; val codec = settings.optString("codec", videoCodec); val sizes = recordableSizes(id, codec)
                if (settings.has("quality") || settings.has("aspect") || settings.has("codec")) {
                    require(sizes.any { it.width == targetWidth && matchesAspect(it, requestedAspect) }) { "Resolution unavailable for aspect ratio and encoder" }
                }
                // Focus or format changes would invalidate a tap-focus region, so it is cancelled
                // and its completion fails.
                if (settings.has("manualFocus") || settings.has("focusPosition") || settings.has("aspect") ||
                    settings.has("quality") || settings.has("codec")) cancelTapFocus("Camera settings changed")
                // Saved so that an aspect change rebuilds the whole session rather than only
                // swapping the request.
                val oldAspect = recordAspect
                if (settings.has("quality")) recordQuality = settings.getString("quality")
                if (settings.has("aspect")) {
                    recordAspect = settings.getString("aspect")
                    selectPreviewSize(cameraId ?: chooseId()!!); texture.post { updateTransform() }
                }
                if (settings.has("videoTier")) videoQuality = settings.getString("videoTier")
                if (settings.has("codec")) videoCodec = settings.getString("codec")
                if (settings.has("microphone")) audioEnabled = settings.getBoolean("microphone")
                if (settings.has("audioCodec")) audioCodec = settings.getString("audioCodec")
                if (settings.has("audioBitrate")) audioBitrate = settings.getInt("audioBitrate")
                if (settings.has("torch")) torch = settings.getBoolean("torch")
                if (settings.has("zoom")) zoom = settings.getDouble("zoom").toFloat()
                if (settings.has("exposureBias")) {
                    exposureBiasEV = settings.getDouble("exposureBias").toFloat()
                }
                // Enabling manual exposure without values keeps the previous manual values or
                // seeds from the last measurement, clamped to the advertised ranges. For example
                // 0.01 s becomes 10,000,000 ns. Turning it off clears both values.
                if (settings.optBoolean("manualExposure", manualIso != null)) {
                    manualIso = settings.optInt("iso", manualIso ?: measuredIso).coerceIn(caps.getInt("minISO"), caps.getInt("maxISO"))
                    manualShutterNs = (settings.optDouble("shutterSeconds", (manualShutterNs ?: measuredShutterNs) / 1e9)
                        .coerceIn(caps.getDouble("minShutterSeconds"), caps.getDouble("maxShutterSeconds")) * 1e9).toLong()
                } else { manualIso = null; manualShutterNs = null }
                // The normalized position is scaled by minFocus; with minFocus 10 diopters,
                // focusPosition 0.25 gives 2.5. Without a new position, the current one is kept.
                manualFocus = if (settings.optBoolean("manualFocus", manualFocus != null)) (limits()?.minFocus ?: 0f) *
                    settings.optDouble("focusPosition", (manualFocus ?: 0f).toDouble() / (limits()?.minFocus ?: 1f)).toFloat() else null
                wbKelvin = if (settings.optBoolean("manualWhiteBalance", wbKelvin != null))
                    settings.optInt("whiteBalanceKelvin", wbKelvin ?: 5500) else null
                // A preset clears Kelvin, explicitly turning manual white balance off restores
                // AUTO, and an active Kelvin value marks the mode as KELVIN.
                if (settings.has("whiteBalancePreset")) {
                    wb = settings.getString("whiteBalancePreset"); wbKelvin = null
                } else if (settings.has("manualWhiteBalance") && !settings.getBoolean("manualWhiteBalance")) wb = "AUTO"
                else if (wbKelvin != null) wb = "KELVIN"

                // The completion runs once a capture confirms the new settings, or fails after the timeout.
                requestGeneration++
                val generation = requestGeneration
                // ready stays false until the change is confirmed, which blocks prepare and
                // focusPoint meanwhile.
                remoteCompletion = completion; ready = false
                val currentCamera = camera; val currentSurface = getPreviewSurface(); val currentSession = session
                if (oldAspect != recordAspect || currentCamera == null || currentSurface == null || currentSession == null) preview()
                else currentSession.setRepeatingRequest(activeRequest().build(), captureCallback, handler)
                // The 2000 ms timeout fires only if no newer request has raised requestGeneration,
                // and it reports the current state with the failure.
                handler.postDelayed({ if (requestGeneration == generation) remoteCompletion?.let {
                    remoteCompletion = null; it(false, "Capture confirmation timed out", remoteState())
                } }, 2000)
            } catch (error: Exception) { remoteCompletion = null; completion(false, error.message ?: "Settings rejected", remoteState()) }
        }
    }

    /**
     * Tap focus needs at least one AF region, the AUTO AF mode and a lens that is not fixed-focus.
     */
    private fun supportsTapFocus(): Boolean {
        val c = characteristics()
        if ((c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) <= 0) return false
        val modes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
        if (CameraMetadata.CONTROL_AF_MODE_AUTO !in modes) return false
        return (c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) > 0f
    }

    /**
     * Builds a request matching the current session: preview only, or preview plus the recorder
     * surface while recording. It throws if a piece is missing.
     */
    private fun activeRequest(): CaptureRequest.Builder {
        val cam = camera ?: error("Camera unavailable")
        val surface = getPreviewSurface() ?: error("Preview unavailable")
        return cam.createCaptureRequest(if (recording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
            if (recording) addTarget(activeRecorder?.surface ?: error("Recorder unavailable"))
            applyControls(this)
        }
    }

    /**
     * Increments focusGeneration so any pending focus timeout does nothing, then resets every
     * focus flag. A one-shot AF CANCEL is sent with failures ignored, and the superseded
     * completion fails with the reason.
     */
    private fun cancelTapFocus(reason: String) {
        val completion = focusCompletion
        focusCompletion = null; focusGeneration++; focusTriggered = false; tapActive = false
        focusLocked = false; focusRegion = null; focusStatus = if (manualFocus != null) "MANUAL" else "AUTO"
        try {
            session?.capture(activeRequest().apply {
                set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            }.build(), captureCallback, handler)
        } catch (_: Exception) {}
        completion?.invoke(false, reason, remoteState())
    }

    /**
     * Does nothing unless a focus request is pending. A lock holds only when the scan succeeded
     * and lock was requested.
     */
    internal fun finishTapFocus(success: Boolean, error: String) {
        val completion = focusCompletion ?: return
        focusCompletion = null; tapActive = false
        focusLocked = success && focusLockRequested
        focusStatus = if (!success) "FAILED" else if (focusLocked) "LOCKED" else "CONTINUOUS"
        // Without a lock, AF is cancelled and the repeating request rebuilt, which now selects
        // continuous AF; focusRegion is kept, so the tap region still meters.
        if (!focusLocked) try {
            session?.capture(activeRequest().apply {
                set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            }.build(), captureCallback, handler)
            session?.setRepeatingRequest(activeRequest().build(), captureCallback, handler)
        } catch (error: Exception) {
            return completion(false, "Autofocus recovery failed: ${error.message}", remoteState())
        }
        completion(success, error, remoteState())
    }

    /**
     * Rejects taps while settings are pending or while a prepared recorder has not started
     * recording.
     */
    fun focusPoint(x: Double, y: Double, lock: Boolean, completion: (Boolean, String, JSONObject) -> Unit) {
        handler.post {
            try {
                check(ready && remoteCompletion == null && (activeRecorder == null || recording)) { "Camera changing configuration" }
                require(supportsTapFocus()) { "Tap focus unavailable on this camera" }
                require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0) { "Invalid focus point" }
                // The new tap replaces any earlier one and switches manual focus off, so that the
                // AF trigger can act.
                cancelTapFocus("Superseded by another focus point"); manualFocus = null
                val c = characteristics()
                val active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: error("Sensor geometry unavailable")
                val orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                // Maps the normalized view point into sensor orientation; a null result is treated
                // as an unsupported rotation.
                val point = FocusGeometry.inverseQuarterTurn(x, y, orientation) ?: error("Unsupported sensor rotation")
                val z = zoom.coerceIn(1f, maxZoom())
                // The zoom crop is trimmed to the preview aspect. For example, a 4000×3000 array
                // at zoom 1 with a 1280×720 preview gives a crop of 4000×2250 starting at y = 375.
                var cropW = (active.width() / z).toInt(); var cropH = (active.height() / z).toInt()
                val previewAspect = previewSize.width.toDouble() / previewSize.height
                if (cropW.toDouble() / cropH > previewAspect) cropW = (cropH * previewAspect).toInt()
                else cropH = (cropW / previewAspect).toInt()
                val crop = Rect(active.centerX() - cropW / 2, active.centerY() - cropH / 2,
                    active.centerX() + cropW / 2, active.centerY() + cropH / 2)
                // The region is 8% of the crop per side, clamped to stay inside it. In the example
                // above it is 320×180, and a center tap places it at left 1840, top 1410.
                val size = 0.08
                val regionW = (crop.width() * size).toInt().coerceAtLeast(1)
                val regionH = (crop.height() * size).toInt().coerceAtLeast(1)
                val left = (crop.left + point.x * crop.width() - regionW / 2).toInt().coerceIn(crop.left, crop.right - regionW)
                val top = (crop.top + point.y * crop.height() - regionH / 2).toInt().coerceIn(crop.top, crop.bottom - regionH)
                focusRegion = Rect(left, top, left + regionW, top + regionH)
                focusCompletion = completion; focusLockRequested = lock; tapActive = true; focusTriggered = false
                focusStatus = "FOCUSING"; val generation = focusGeneration
                // A single capture carries the START trigger, then the repeating request goes back
                // to IDLE with AUTO AF mode, since tapActive is now set.
                val start = activeRequest().apply {
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                }
                (session ?: error("Capture session unavailable")).capture(start.build(), captureCallback, handler)
                session?.setRepeatingRequest(activeRequest().build(), captureCallback, handler)
                // The 4000 ms timeout applies only if the same attempt is still pending, and then
                // reports failure.
                handler.postDelayed({
                    if (focusGeneration == generation && focusCompletion != null)
                        finishTapFocus(false, "Autofocus confirmation timed out")
                }, 4000)
            } catch (error: Exception) {
                // If the failure happened after the completion was stored, the attempt is finished
                // through finishTapFocus so focus state is restored; otherwise the caller is
                // answered directly.
                focusCompletion?.let { finishTapFocus(false, error.message ?: "Focus failed") }
                    ?: completion(false, error.message ?: "Focus rejected", remoteState())
            }
        }
    }
}
