/*
 * Opens one camera through camera2 and streams each capture both to a preview Surface and to a
 * small YUV ImageReader, whose frames go to the QR decoder. Use runs in order: choose picks a
 * camera and turns its characteristics into a Choice, open builds a Run from that Choice and
 * starts it, and close stops it. Each Run owns a HandlerThread on which the device, session,
 * capture and reader callbacks all run. Decoded text and failures are posted to the main thread.
 * The stopped, asked and answered flags decide whether stop ends that thread itself or leaves it
 * for the asynchronous open to end.
 */
package fr.ixdevel.agentos.companion.platform

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import fr.ixdevel.agentos.companion.core.CameraGeometry
import fr.ixdevel.agentos.companion.core.QrDecoder
import java.io.File
import java.util.concurrent.Executor

/**
 * The device's camera, opened through camera2, with its frames handed to
 * the QR decoder on a camera thread of its own.
 */
class QrCamera(
    context: Context,
    private val onCode: (String) -> Unit,
    private val onFailure: () -> Unit,
    private val trace: (String) -> Unit = {},
) {
    // May be null; every use goes through a null check, and start reports a failure when it is
    // absent.
    private val manager = context.getSystemService(CameraManager::class.java)
    // Read once at construction, so it decides for this instance's whole life whether exposures
    // are logged and frames saved.
    private val debug = Log.isLoggable(TAG, Log.DEBUG)

    /** Where the scan frame lasts, for a look by hand at what the camera saw. */
    private val files = context.applicationContext.filesDir
    // The onCode and onFailure callbacks are posted here, so callers always receive them on the
    // main thread.
    private val main = Handler(Looper.getMainLooper())
    // The current Run; failed compares against it so that a failure from a Run already replaced or
    // closed is dropped.
    private var run: Run? = null

    /** Chooses the back camera, or else the first one listed. */
    fun choose(): Choice? =
        try {
            val ids = manager?.cameraIdList ?: emptyArray()
            // Each id's facing is checked until a back camera turns up; with none, the first
            // listed id is used whatever way it faces.
            val id = ids.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_BACK } ?: ids.firstOrNull()
            // A camera for which choiceOf finds no usable size gives null here; no other camera is
            // tried.
            id?.let(::choiceOf)
        } catch (e: CameraAccessException) {
            // Any access or runtime failure while listing means no camera is offered.
            null
        } catch (e: RuntimeException) {
            null
        }

    // Gives null when the key is unlisted, and null never matches LENS_FACING_BACK, so such a
    // camera is passed over in the first search.
    private fun facing(id: String): Int? = manager?.getCameraCharacteristics(id)?.get(CameraCharacteristics.LENS_FACING)

    private fun choiceOf(id: String): Choice? {
        val characteristics = manager?.getCameraCharacteristics(id) ?: return null
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
        // Sizes the preview surface can take, so the frame size chosen below also suits the
        // preview.
        val screen = map.getOutputSizes(SurfaceHolder::class.java)?.toSet().orEmpty()
        // YUV sizes are kept only when the preview can use the same size, since both outputs share
        // one capture request.
        val frame = map.getOutputSizes(ImageFormat.YUV_420_888)?.filter { it in screen }.orEmpty()
        // No shared size, or none that pickSize accepts, makes this camera unusable and the choice
        // null.
        val size =
            CameraGeometry.pickSize(frame.map { it.width to it.height })?.let { (width, height) -> Size(width, height) }
                ?: return null
        // An unlisted key gives an empty array, so continuous focus counts as unavailable.
        val focus = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: IntArray(0)
        val sensor =
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                // Too small an array gives no centre region worth measuring.
                ?.takeIf { it.width() > 10 && it.height() > 10 }
        // Trims 30% from each side, leaving the middle 40% on each axis; a 4000-wide array gives
        // marginX 1200 and a region from left+1200 to right-1200, 1600 wide.
        val centre =
            sensor?.let {
                val marginX = it.width() * 3 / 10
                val marginY = it.height() * 3 / 10
                MeteringRectangle(
                    Rect(
                        it.left + marginX,
                        it.top + marginY,
                        it.right - marginX,
                        it.bottom - marginY,
                    ),
                    MeteringRectangle.METERING_WEIGHT_MAX,
                )
            }
        val exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        val exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // Integer division of the step's denominator by its numerator, negated: a step of 1/3 EV
        // gives -3 steps, 1/2 gives -2, 2/3 gives -1. The result is clamped to the range, and a
        // missing range clamps to 0, which, like a step above 1 EV, yields null and no
        // compensation.
        val darker =
            exposure?.takeIf { it.numerator > 0 }?.let {
                (-(it.denominator / it.numerator))
                    .coerceIn(exposureRange?.lower ?: 0, exposureRange?.upper ?: 0)
                    .takeIf { steps -> steps != 0 }
            }
        // The range with the highest floor, then the highest ceiling.
        val frameRate = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.maxWithOrNull(
            compareBy<Range<Int>> { it.lower }.thenBy { it.upper },
        )
        // lightAtCentre and focusAtCentre each need both the centre region and a device limit
        // above zero for that kind of region.
        return Choice(
            cameraId = id,
            size = size,
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            facesUser = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT,
            continuousFocus = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE in focus,
            centre = centre,
            lightAtCentre =
                centre != null &&
                    (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) > 0,
            focusAtCentre =
                centre != null &&
                    (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0,
            darker = darker,
            frameRate = frameRate,
        )
    }

    // Starts asynchronously; the open, session and first frames follow later on the Run's thread.
    fun open(
        choice: Choice,
        preview: Surface,
    ) {
        // Only one Run exists at a time, so the previous camera is torn down before the next is
        // asked for.
        close()
        run = Run(choice, preview).also { it.start() }
    }

    // Blocks the calling thread for up to STOP_WAIT_MILLIS while the Run's thread ends; clearing
    // run afterwards makes any late failure post from it a no-op.
    fun close() {
        run?.stop()
        run = null
    }

    // Writes a binary PGM: an ASCII header, then one byte per pixel, overwriting the same file
    // each time; any error just drops this save.
    private fun save(
        luminance: ByteArray,
        stride: Int,
        width: Int,
        height: Int,
    ) {
        try {
            File(files, FRAME_FILE).outputStream().buffered().use { out ->
                out.write("P5\n$width $height\n255\n".toByteArray(Charsets.US_ASCII))
                // Each row starts at row * stride but only width bytes are written, so padding
                // past the visible width is left out.
                for (row in 0 until height) out.write(luminance, row * stride, width)
            }
        } catch (e: Exception) {
            return
        }
    }

    // Built only by choiceOf; the internal fields feed the capture request, and describe prints
    // them for the trace.
    class Choice(
        internal val cameraId: String,
        val size: Size,
        private val sensorOrientation: Int,
        private val facesUser: Boolean,
        /** Whether continuous focus is on offer. */
        internal val continuousFocus: Boolean,
        /** Centre metering region, when the sensor reports its array. */
        internal val centre: MeteringRectangle?,
        /** When the light is measured at that region. */
        internal val lightAtCentre: Boolean,
        /** When the focus aims at that region. */
        internal val focusAtCentre: Boolean,
        /** Exposure compensation steps to darken by, when any. */
        internal val darker: Int?,
        /** The frame rate range asked for, when the device lists any. */
        internal val frameRate: Range<Int>?,
    ) {
        /** Whether the preview shows sideways at this display rotation. */
        fun shownSideways(displayDegrees: Int): Boolean =
            CameraGeometry.shownSideways(sensorOrientation, facesUser, displayDegrees)

        /**
         * One line for the trace, for example "id 0, 1280x720, sensor 90, back, continuous focus,
         * 30-30 fps".
         */
        fun describe(): String =
            "id $cameraId, ${size.width}x${size.height}, sensor $sensorOrientation, " +
                (if (facesUser) "front" else "back") +
                (if (continuousFocus) ", continuous focus" else "") +
                (if (lightAtCentre) ", light at centre" else "") +
                (if (focusAtCentre) ", focus at centre" else "") +
                (darker?.let { ", exposure $it steps" } ?: "") +
                (frameRate?.let { ", ${it.lower}-${it.upper} fps" } ?: "")
    }

    // Per-open state: its thread, reader and decoder, plus the device and session once they
    // arrive.
    private inner class Run(
        val choice: Choice,
        val preview: Surface,
    ) {
        /**
         * Each Run has its own thread, which stop ends, or after a stop the open's answer.
         */
        private val thread = HandlerThread("agentos-camera").apply { start() }
        val handler = Handler(thread.looper)
        /**
         * Lets the session callbacks run on the same thread as the device callbacks and the
         * reader, so device and session are only touched there.
         */
        val onCameraThread = Executor { task -> handler.post(task) }

        /**
         * Written by the thread calling stop and read on the camera and main threads, hence
         * volatile.
         */
        @Volatile var stopped = false
        /** Whether openCamera took the request, so an answer will come on the camera thread. */
        var asked = false
        /** Set by that answer; until then a stopped Run leaves the thread running for it. */
        @Volatile var answered = false
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null

        /** Two buffers, so one frame reads while the next is handed on. */
        val reader = ImageReader.newInstance(choice.size.width, choice.size.height, ImageFormat.YUV_420_888, 2)
        private val decoder = QrDecoder()
        /**
         * Reused across frames and only grown, so a steady frame size allocates once.
         */
        private var luminance = ByteArray(0)
        private var pictures = 0
        /**
         * Only the first successful read goes to the trace.
         */
        private var readTold = false

        fun start() {
            // Registered before the open so frames reach read on the camera thread from the first
            // capture.
            reader.setOnImageAvailableListener({ read() }, handler)
            try {
                if (manager != null) {
                    manager.openCamera(choice.cameraId, opened, handler)
                    // Set only once openCamera returns, so if it throws, stop does not wait for an
                    // answer that will not come.
                    asked = true
                } else {
                    failed()
                }
            } catch (e: SecurityException) {
                trace("camera not opened: ${e.javaClass.simpleName}")
                failed()
            } catch (e: CameraAccessException) {
                trace("camera not opened: ${e.javaClass.simpleName} ${e.reason}")
                failed()
            } catch (e: IllegalArgumentException) {
                trace("camera not opened: ${e.javaClass.simpleName}")
                failed()
            }
        }

        /**
         * Shuts the camera down on its own thread, then waits for that thread to end. While the
         * open is still unanswered, the answer closes the device and ends the thread instead.
         */
        fun stop() {
            // Set first, so callbacks already queued on the camera thread see it and back off.
            stopped = true
            // Posted rather than run here, so the closes happen on the camera thread after any
            // callbacks already queued, and before quitSafely lets the thread end.
            handler.post {
                try {
                    // A failure closing the session is ignored so the device and reader still
                    // close.
                    session?.close()
                } catch (e: RuntimeException) {
                }
                device?.close()
                reader.close()
            }
            // The open is still pending; its answer quits the thread instead, so no join here.
            if (asked && !answered) return
            thread.quitSafely()
            try {
                // The wait is bounded; if the thread has not ended by then, stop returns anyway,
                // and an interrupt is passed back to the caller.
                thread.join(STOP_WAIT_MILLIS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        /**
         * Rechecked on the main thread, since the Run may have stopped or been replaced by open
         * between the post and its run.
         */
        fun failed() {
            if (stopped) return
            main.post {
                if (!stopped && run === this) this@QrCamera.onFailure()
            }
        }

        private val opened =
            object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    answered = true
                    // The device can open after stop. Closing it here keeps it from staying open
                    // with no owner, and the thread that stop left for this answer ends.
                    if (stopped) {
                        camera.close()
                        thread.quitSafely()
                        return
                    }
                    // Kept before the session is asked for, since onConfigured reads it to build
                    // the request.
                    device = camera
                    trace("camera opened")
                    try {
                        // Two outputs, preview and reader, with the session callbacks delivered
                        // through onCameraThread.
                        camera.createCaptureSession(
                            SessionConfiguration(
                                SessionConfiguration.SESSION_REGULAR,
                                listOf(OutputConfiguration(preview), OutputConfiguration(reader.surface)),
                                onCameraThread,
                                configured,
                            ),
                        )
                    } catch (e: CameraAccessException) {
                        trace("session not created: ${e.javaClass.simpleName} ${e.reason}")
                        failed()
                    } catch (e: RuntimeException) {
                        trace("session not created: ${e.javaClass.simpleName}: ${e.message}")
                        failed()
                    }
                }

                // When already stopped, failed does nothing and this answer ends the thread that
                // stop left running.
                override fun onDisconnected(camera: CameraDevice) {
                    answered = true
                    trace("camera disconnected")
                    camera.close()
                    device = null
                    failed()
                    if (stopped) thread.quitSafely()
                }

                override fun onError(
                    camera: CameraDevice,
                    error: Int,
                ) {
                    // The error code is only traced; the handling matches a disconnect.
                    answered = true
                    trace("camera error $error")
                    camera.close()
                    device = null
                    failed()
                    if (stopped) thread.quitSafely()
                }
            }

        private val configured =
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    val camera = device
                    // A disconnect or error before configuration leaves device null, and then no
                    // repeating request starts.
                    if (stopped || camera == null) return
                    session = configured
                    trace("session configured")
                    try {
                        val request =
                            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(preview)
                                addTarget(reader.surface)
                                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                if (choice.continuousFocus) {
                                    set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                                    )
                                }
                                choice.centre?.let { centre ->
                                    // Each region only where the device accepts one.
                                    if (choice.lightAtCentre) set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(centre))
                                    if (choice.focusAtCentre) set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(centre))
                                }
                                choice.darker?.let { set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, it) }
                                choice.frameRate?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                            }
                        // The capture callback is attached only in debug mode, and its results
                        // arrive on the camera thread.
                        configured.setRepeatingRequest(request.build(), if (debug) exposures else null, handler)
                    } catch (e: CameraAccessException) {
                        trace("preview not started: ${e.javaClass.simpleName} ${e.reason}")
                        failed()
                    } catch (e: RuntimeException) {
                        trace("preview not started: ${e.javaClass.simpleName}: ${e.message}")
                        failed()
                    }
                }

                override fun onConfigureFailed(failedSession: CameraCaptureSession) {
                    trace("session configuration refused")
                    failed()
                }
            }

        /** Logs the exposure of every 30th result, when debug logging is on. */
        private val exposures =
            object : CameraCaptureSession.CaptureCallback() {
                // Counts every completed capture of this session.
                private var results = 0

                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult,
                ) {
                    // The post-increment logs results 0, 30, 60 and so on: the 1st, 31st and 61st.
                    if (results++ % EXPOSURE_EVERY != 0) return
                    val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                    val sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY)
                    // Exposure time in nanoseconds divided by a million gives milliseconds, for
                    // example 16,666,666 ns shows as 16.666666 ms.
                    Log.d(TAG, "exposure ${exposure?.div(1_000_000.0) ?: "?"} ms, sensitivity ${sensitivity ?: "?"}")
                }
            }

        /**
         * Takes the newest frame, tries the code on it, and closes the image at
         * once; a buffer held, however briefly, is one the camera lacks to fill.
         */
        private fun read() {
            // acquireLatestImage drops any older queued frame; no new image, or an
            // IllegalStateException, skips this turn.
            val image =
                try {
                    reader.acquireLatestImage()
                } catch (e: IllegalStateException) {
                    null
                } ?: return
            try {
                // Inside the try so the finally still closes the image.
                if (stopped) return
                // Plane 0 of YUV_420_888 is luminance, the only plane the decoder is given.
                val plane = image.planes[0]
                val pixels = plane.buffer
                val remaining = pixels.remaining()
                // The whole plane is copied so the image can close at once; rowStride tells the
                // decoder where each row starts.
                if (luminance.size < remaining) luminance = ByteArray(remaining)
                pixels.get(luminance, 0, remaining)
                // Counts frames since this Run started and is passed to the decoder with each
                // frame.
                pictures++
                if (pictures == 1) {
                    trace("first picture ${image.width}x${image.height}, row ${plane.rowStride}")
                }
                val started = android.os.SystemClock.elapsedRealtimeNanos()
                val reading = decoder.read(luminance, plane.rowStride, image.width, image.height, pictures)
                // Nanoseconds to whole milliseconds, truncated.
                val spent = (android.os.SystemClock.elapsedRealtimeNanos() - started) / 1_000_000
                if (reading != null && !readTold) {
                    readTold = true
                    trace("a code was read (${reading.how}) at picture $pictures, in $spent ms")
                } else if (reading == null && pictures % TOLD_EVERY == 0) {
                    trace("$pictures pictures, no code read; the last try took $spent ms")
                }
                if (debug) {
                    Log.d(TAG, "picture $pictures ${image.width}x${image.height} $spent ms: ${reading?.how ?: "nothing read"}")
                    // Every 20th picture saved, for a look by hand at what was scanned.
                    if (pictures % SAVED_EVERY == 1) {
                        save(luminance, plane.rowStride, image.width, image.height)
                    }
                }
                // Posted for every frame that reads, not only the first, so the same text can
                // arrive more than once.
                reading?.text?.let { text -> main.post { if (!stopped) onCode(text) } }
            } catch (e: RuntimeException) {
            } finally {
                // Runs on every path, including the early return and a swallowed decoder
                // exception.
                image.close()
            }
        }
    }

    private companion object {
        const val TAG = "AgentOSScan"
        const val FRAME_FILE = "scan-frame.pgm"
        /**
         * Upper bound on how long close waits for the camera thread.
         */
        const val STOP_WAIT_MILLIS = 1500L

        /** Every Nth picture saved while debug logging is on. */
        const val SAVED_EVERY = 20
        /**
         * One exposure log line per this many completed captures.
         */
        const val EXPOSURE_EVERY = 30

        /** Every Nth unread picture told in the trace. */
        const val TOLD_EVERY = 40
    }
}
