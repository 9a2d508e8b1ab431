/*
 * Drives one Camera2 device for the recorder plugin, from listing capabilities to writing a video
 * file. initialize opens the camera, and startSessionInternal builds an EncoderWrapper, an
 * ImageReader and a session whose repeating request feeds only the reader; onImageAvailable hands
 * the reader's frames to frameListener as Base64 RGBA. startRecording starts the encoder and swaps
 * in a request that also targets the encoder surface. stopRecording stops repeating, waits for
 * onReady, stops the encoder and rebuilds the preview session from the saved parameters. Camera
 * callbacks run on cameraThread and image work on imageThread, while the public methods block
 * their caller through runBlocking.
 */
package com.aldavan.capacitor.recorder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.DynamicRangeProfiles
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaScannerConnection
import android.os.Build
import android.os.ConditionVariable
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import android.util.Range
import android.view.Surface

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class Camera2Conductor {

	/**
	 * Holds the log tag and the output path check that startRecording applies to the caller's file
	 * name.
	 */
	companion object OutputFiles {

		private const val TAG = "Camera2Conductor"

		/**
		 * Builds baseDir/fileName and accepts it only if its canonical path lies strictly inside
		 * the canonical root. For example, "clip.mp4" passes, while "../x.mp4" and "a/../../x.mp4"
		 * both throw IllegalArgumentException.
		 */
		private fun resolveFile(
			context: Context,
			fileName: String
		): File {
			// getExternalFilesDir returns null when shared storage is unavailable, and File with a
			// null parent then holds fileName as a relative path.
			val baseDir = context.getExternalFilesDir(null)
			val file = File(
				baseDir,
				fileName
			)
			// canonicalFile resolves ".." and symlinks, so a name such as "../x.mp4" lands outside
			// the root and is rejected. With no external files dir, the root becomes the canonical
			// current directory.
			val root = (baseDir ?: File("")).canonicalFile
			val target = file.canonicalFile
			// The separator is appended so that a sibling such as "files2" does not pass as inside
			// "files", and the root itself is rejected.
			if (!target.path.startsWith(root.path + File.separator)) {
				throw IllegalArgumentException("Invalid file name: $fileName")
			}
			// The canonical form serves only the check, and the file is returned as built from
			// baseDir and fileName.
			return file
		}
	}

	// A lateinit property is one of the solutions, but lateinit cannot be used for properties of types that
	// support primitives (Long, Int, etc.) as Kotlin transforms these to Java primitives.
	private var recordStartTime: Long = 0

	/**
	 * Replaced on every startSessionInternal, so startRecording and stopRecording act on the
	 * encoder of the current session, and a session must be started first.
	 */
	private lateinit var encoder: EncoderWrapper
	/**
	 * Rebuilt per session with two buffers, and read by onImageAvailable and closeImageReader.
	 */
	private lateinit var imageReader: ImageReader

	// Used in regular capturing so UI can be updated
	private var previewRequest: CaptureRequest? = null

	// Used when video is being recording
	private var recordingRequest: CaptureRequest? = null

	/**
	 * Set by startRecording once the name passes resolveFile, and stopRecording logs it and hands
	 * its path to the media scanner.
	 */
	private var outputFile: File? = null

	// A [CameraDevice] is a connection to a single camera.
	private var cameraDevice: CameraDevice? = null

	/**
	 * Opening the device, the session state callbacks and the capture callbacks all run on this
	 * looper, which starts at construction and is quit in release.
	 */
	private val cameraThread = HandlerThread("CameraThread").apply { start() }
	private val cameraHandler = Handler(cameraThread.looper)

	// A [CameraCaptureSession] is used to capture from the camera.
	private var captureSession: CameraCaptureSession? = null

	// Closed when a session starts and opened once recording has started.
	private val recordingCondition: ConditionVariable = ConditionVariable(false)

	// Closes when requested and opened when idle is on callback.
	private val sessionCondition: ConditionVariable = ConditionVariable(false)

	/**
	 * A second looper for reading, converting and handing on preview frames, so this work does not
	 * run on cameraThread.
	 */
	private val imageThread = HandlerThread("CameraThread").apply { start() }
	private val imageHandler = Handler(imageThread.looper)

	/**
	 * These flags are written on the caller's thread and read in callbacks on cameraThread.
	 */
	@Volatile
	private var recording = false

	/**
	 * Reset to false by startSessionInternal, and set to true only by onReady once a recording's
	 * repeating request has drained.
	 */
	@Volatile
	private var stopped = false

	/**
	 * Copies of the last session's parameters, which stay zero until startSessionInternal first
	 * runs.
	 */
	private var videoWidth = 0
	private var videoHeight = 0
	private var previewWidth = 0
	private var previewHeight = 0
	private var bitrate = 0
	private var frameRate = 0
	private var dynamicRange: Long = 0
	private var stabilization = false

	/*
		Tells us if the recording is start and is not stopped yet
	 */
	private fun isRecordingActive(): Boolean {
		// Both onReady and the recording capture callback test this, so encodeFrame calls stop as
		// soon as onReady sets stopped.
		return recording && !stopped
	}

	/**
	 * Opens a [CameraDevice] connection for a given camera ID and handler.
	 */
	@SuppressLint("MissingPermission")
	private suspend fun openCameraDevice(
		manager: CameraManager, cameraId: String, handler: Handler
	): CameraDevice =
		suspendCancellableCoroutine { cont ->
			manager.openCamera(
				cameraId,
				object : CameraDevice.StateCallback() {
					// Resumes openCameraDevice with the device, so initialize stores it in
					// cameraDevice and goes on to the session.
					override fun onOpened(device: CameraDevice) {
						Log.w(
							TAG,
							"Camera $cameraId has been opened"
						)
						cont.resume(device)
					}

					override fun onDisconnected(device: CameraDevice) {
						Log.w(
							TAG,
							"Camera $cameraId has been disconnected"
						)
						// This can come in place of onOpened, when another client takes the camera.
						device.close()
						if (cont.isActive) cont.resumeWithException(RuntimeException("Camera $cameraId has been disconnected"))
					}

					override fun onError(
						device: CameraDevice,
						error: Int
					) {
						// Turns the callback's code into a label for the message, and any code not
						// listed becomes Unknown while the raw number stays in the text.
						val msg = when (error) {
							CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
							CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
							CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
							CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
							CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
							else -> "Unknown"
						}
						val exception =
							RuntimeException("Camera $cameraId error: ($error) $msg")
						Log.e(
							TAG,
							exception.message,
							exception
						)
						device.close()
						// onError can arrive after onOpened has already resumed the continuation,
						// and resuming twice throws.
						if (cont.isActive) cont.resumeWithException(exception)
					}
				},
				handler
			)
		}

	/**
	 * Starts a [CameraCaptureSession] and returns the configured session (as the result of the
	 * suspend coroutine).
	 */
	private suspend fun createSessionAsync(
		device: CameraDevice,
		dynamicRange: Long,
		targets: List<Surface>,
		handler: Handler
	): CameraCaptureSession = suspendCoroutine { cont ->

		createCaptureSession(
			device,
			dynamicRange,
			targets,
			handler,
			object : CameraCaptureSession.StateCallback() {

				override fun onReady(session: CameraCaptureSession) {
					// onReady also fires when an idle preview session drains. Only after recording
					// has started does it mark the end of recording, which happens once
					// stopRepeating has drained all pending requests.
					if (!isRecordingActive()) {
						return
					}

					Log.e(
						TAG,
						"CameraCaptureSession:onReady recording complete"
					)
					// Setting stopped ends encodeFrame calls from the capture callback. Opening
					// the condition releases stopRecording, which waits on sessionCondition.
					stopped = true
					sessionCondition.open()
				}

				// Hands the configured session back to startSessionInternal, which then builds
				// both requests on it.
				override fun onConfigured(session: CameraCaptureSession) {
					cont.resume(session)
				}

				override fun onConfigureFailed(session: CameraCaptureSession) {
					val exception =
						RuntimeException("Camera ${device.id} session configuration failed")
					Log.e(
						TAG,
						exception.message,
						exception
					)
					// The exception surfaces from createSessionAsync, so startSessionInternal, and
					// with it initialize or stopRecording, throws it to the caller.
					cont.resumeWithException(exception)
				}
			}
		)

	}

	/**
	 * Creates the session through SessionConfiguration on API 33+ and through the list-of-surfaces
	 * call before that, and session events go to callback on handler in both paths.
	 */
	private fun createCaptureSession(
		device: CameraDevice,
		dynamicRange: Long,
		targets: List<Surface>,
		handler: Handler,
		callback: CameraCaptureSession.StateCallback
	): Boolean {
		val isSessionConfigurationSupported: Boolean
		// Only API 33+ can attach the dynamic range profile to each output. The older path ignores
		// dynamicRange. The return value is true only when the profile was applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// One OutputConfiguration per surface, each given the same dynamic range profile, so
			// the reader and encoder streams share it.
			val outputConfigList = mutableListOf<OutputConfiguration>()

			for (target in targets) {
				val outputConfig = OutputConfiguration(
					target
				)
				outputConfig.dynamicRangeProfile = dynamicRange
				outputConfigList.add(outputConfig)
			}

			// HandlerExecutor routes the session callbacks to handler, the same thread the older
			// path is given.
			device.createCaptureSession(
				SessionConfiguration(
					SessionConfiguration.SESSION_REGULAR,
					outputConfigList,
					HandlerExecutor(handler),
					callback
				)
			)
			isSessionConfigurationSupported = true
		} else {
			@Suppress("DEPRECATION")
			device.createCaptureSession(
				targets,
				callback,
				handler
			)
			isSessionConfigurationSupported = false
		}

		return isSessionConfigurationSupported

	}

	/**
	 * Picks codec and profile from the dynamic range. For example, HLG10 gives HEVC with
	 * HEVCProfileMain10, STANDARD gives AVC with profile -1, and PUBLIC_MAX or higher throws
	 * before any encoder exists.
	 */
	private fun buildEncoder(
		videoWidth: Int,
		videoHeight: Int,
		bitrate: Int,
		frameRate: Int,
		dynamicRange: Long
	): EncoderWrapper {

		// Standard dynamic range is encoded as AVC, every other public profile as HEVC
		val videoMimeType = when {
			// STANDARD must be tested first because it is also below PUBLIC_MAX. Any value at or
			// above PUBLIC_MAX is rejected.
			dynamicRange == DynamicRangeProfiles.STANDARD -> MediaFormat.MIMETYPE_VIDEO_AVC
			dynamicRange < DynamicRangeProfiles.PUBLIC_MAX -> MediaFormat.MIMETYPE_VIDEO_HEVC
			else -> throw IllegalArgumentException("Unknown dynamic range format")
		}

		val videoProfile = when (dynamicRange) {
			// Only HLG10, HDR10 and HDR10_PLUS map to a Main10 profile. STANDARD and every other
			// HEVC profile pass -1.
			DynamicRangeProfiles.STANDARD -> -1
			DynamicRangeProfiles.HLG10 -> MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
			DynamicRangeProfiles.HDR10 -> MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
			DynamicRangeProfiles.HDR10_PLUS -> MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
			else -> -1
		}

		// Only the video arguments follow the options, and the arguments from MIMETYPE_AUDIO_AAC
		// on are the same for every session.
		return EncoderWrapper(
			videoMimeType,
			videoWidth,
			videoHeight,
			bitrate,
			frameRate,
			videoProfile,
			MediaFormat.MIMETYPE_AUDIO_AAC,
			48000,
			1,
			128000
		)
	}

	/**
	 * Builds a TEMPLATE_RECORD request on the session's device for the given surfaces.
	 * startSessionInternal calls it twice, once for the reader alone and once for both surfaces.
	 */
	private fun buildCaptureRequest(
		session: CameraCaptureSession,
		targets: List<Surface>,
		frameRate: Int,
		digitalStabilization: Boolean
	): CaptureRequest {
		// Record template request targeting the given surfaces
		val captureRequest = session.device.createCaptureRequest(
			CameraDevice.TEMPLATE_RECORD
		).apply {
			// A fixed range keeps the frame rate constant. For example, 30 gives [30, 30], so auto
			// exposure cannot lower the frame rate.
			targets.forEach { addTarget(it) }

			set(
				CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
				Range(
					frameRate,
					frameRate
				)
			)

			// Without the flag, the stabilization mode stays as the template sets it.
			if (digitalStabilization) {
				// Turn on stabilization if we have that
				set(
					CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
					CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
				)


			}

		}.build()

		return captureRequest

	}

	/**
	 * Lists each output size of one format with its minimum frame duration and stall duration,
	 * both in nanoseconds as the map reports them.
	 */
	private fun describeFormat(map: StreamConfigurationMap, format: Int): JSArray {

		val values = JSArray()

		map.getOutputSizes(format).forEach { size ->
			val outputFormat = JSObject().apply {
				put(
					"width",
					size.width
				)
				put(
					"height",
					size.height
				)
				put(
					"minFrameDuration",
					map.getOutputMinFrameDuration(
						format,
						size
					)
				)
				put(
					"stallDuration",
					map.getOutputStallDuration(
						format,
						size
					)
				)
			}

			values.put(outputFormat)
		}

		return values
	}

	/**
	 * Returns one entry per camera ID, holding every output format keyed by its integer as a
	 * string, PRIVATE sizes as recordingFormat, YUV_420_888 sizes as previewFormat, the sensor
	 * orientation and the supported dynamic range profiles.
	 */
	fun listCameras(context: Context): JSObject {
		val cameras = JSObject()

		try {
			// Gets the camera system service.
			val cameraManager =
				context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
			// Gets all available camera IDs.
			val cameraIds = cameraManager.cameraIdList

			// Iterates through each camera ID.
			for (cameraId in cameraIds) {
				val camera = JSObject()

				// Gets the camera's characteristics.
				val characteristics = cameraManager.getCameraCharacteristics(cameraId)
				// Gets the map of supported stream configurations (formats, sizes, etc.).
				val map = characteristics.get(
					CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
				) as StreamConfigurationMap


				// fold starts from an empty object and adds one key per format, returning the same
				// object at each step.
				camera.put(
					"allFormats",
					// Gets all output formats supported by the camera's stream configuration map.
					map.outputFormats.fold(
						JSObject()
					) { m, format ->
						m.put(
							format.toString(),
							describeFormat(
								map,
								format
							)
						)
						m
					}
				)
				camera.put(
					"recordingFormat",
					describeFormat(
						map,
						ImageFormat.PRIVATE
					)
				)
				camera.put(
					"previewFormat",
					describeFormat(
						map,
						ImageFormat.YUV_420_888
					)
				)
				camera.put(
					"orientation",
					characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
				)

				val dynamicRangeProfiles = JSArray()



				// Profiles are only queried on API 33+, so older devices report an empty array.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES)?.let { profiles ->
						profiles.supportedProfiles?.let {
							it.forEach { dynamicRangeProfiles.put(it) }
						}
					}
				}

				camera.put(
					"dynamicRangeProfiles",
					dynamicRangeProfiles
				)

				cameras.put(
					cameraId,
					camera
				)
			}
		} catch (e: CameraAccessException) {
			// The exception is only logged, so the result holds the cameras read before it and may
			// be empty.
			e.message?.let {
				Log.e(
					TAG,
					it
				)
			}
		}

		return cameras
	}

	/**
	 * Blocks the calling thread until the camera is open and the preview request is repeating, and
	 * failures from opening or configuring are thrown to the caller.
	 */
	fun initialize(
		context: Context,
		cameraId: String,
		videoWidth: Int,
		videoHeight: Int,
		previewWidth: Int,
		previewHeight: Int,
		bitrate: Int,
		frameRate: Int,
		dynamicRange: Long,
		stabilized: Boolean
	) = runBlocking {

		Log.d(
			TAG,
			"Camera2 - initialization start, width:${videoWidth}, height:${videoHeight}, fps:${frameRate}"
		)

		// Gets a `CameraManager` instance from the context.
		val cameraManager: CameraManager =
			context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

		// The previous device is closed first, since a second open of the same camera can fail as
		// in use.
		closeCamera()

		// Opens the camera.
		cameraDevice = openCameraDevice(
			cameraManager,
			cameraId,
			cameraHandler
		)


		// openCameraDevice either returns a device or throws, so cameraDevice is set by the time
		// this runs.
		startSessionInternal(
			cameraDevice!!,
			videoWidth,
			videoHeight,
			previewWidth,
			previewHeight,
			bitrate,
			frameRate,
			dynamicRange,
			stabilized
		)
	}

	/**
	 * Begin all camera streams
	 */
	private fun startSessionInternal(
		device: CameraDevice,
		videoWidth: Int,
		videoHeight: Int,
		previewWidth: Int,
		previewHeight: Int,
		bitrate: Int,
		frameRate: Int,
		dynamicRange: Long,
		stabilized: Boolean
	): Int = runBlocking {

		// These are kept so stopRecording can rebuild the same session afterwards.
		this@Camera2Conductor.videoWidth = videoWidth
		this@Camera2Conductor.videoHeight = videoHeight
		this@Camera2Conductor.previewWidth = previewWidth
		this@Camera2Conductor.previewHeight = previewHeight
		this@Camera2Conductor.bitrate = bitrate
		this@Camera2Conductor.frameRate = frameRate
		this@Camera2Conductor.dynamicRange = dynamicRange
		this@Camera2Conductor.stabilization = stabilized

		// Clear the recording condition so the capture session knows the recorder has not started
		recordingCondition.close()
		// Also set recording to false until the condition is opened again
		recording = false

		// Reset the session condition for this new loop
		sessionCondition.close()
		stopped = false

		// Configure the encoder class
		encoder = buildEncoder(
			videoWidth,
			videoHeight,
			bitrate,
			frameRate,
			dynamicRange
		)

		// Build the Image Reader, after posting the close of the previous one
		closeImageReader()
		// With two buffers and acquireLatestImage in onImageAvailable, older frames are dropped
		// rather than queued while one is being converted.
		imageReader = ImageReader.newInstance(
			previewWidth,
			previewHeight,
			ImageFormat.YUV_420_888,
			2
		)
		// The listener runs on imageHandler, so conversion happens on imageThread.
		imageReader.setOnImageAvailableListener(
			{ onImageAvailable() },
			imageHandler
		)

		// Build and start the capture session thread request
		val targets = listOf(
			imageReader.surface,
			encoder.surface
		)

		// Start a capture session
		// Once the session starts, we can update the UI and start returning capture requests
		captureSession = createSessionAsync(
			device,
			dynamicRange,
			targets,
			cameraHandler
		)

		// The preview request targets only the image reader, so the encoder receives no frames
		// until recordingRequest is installed.
		previewRequest = buildCaptureRequest(
			captureSession!!,
			listOf(imageReader.surface),
			frameRate,
			stabilized
		)

		// Built now so that startRecording only swaps the repeating request. It targets the reader
		// too, so preview frames keep arriving while recording.
		recordingRequest = buildCaptureRequest(
			captureSession!!,
			targets,
			frameRate,
			stabilized
		)

		// No capture callback is passed, so encodeFrame is never called while only previewing.
		captureSession?.setRepeatingRequest(
			previewRequest!!,
			null,
			cameraHandler
		)

		// As the last expression, Log.d's Int result becomes the function's return value.
		Log.d(
			TAG,
			"Camera2 - session started"
		)

	}

	/**
	 * This runs on imageThread, so RGBA conversion and Base64 do not delay camera callbacks. For
	 * example, 640x480 gives 1,228,800 bytes per frame, about 1.6 MB once Base64 encoded.
	 */
	private fun onImageAvailable() {
		// acquireLatestImage returns the newest image and discards older ones, or null when none
		// is queued, in which case nothing is sent.
		imageReader.acquireLatestImage()?.let { image ->

			val planes = image.planes

			val yWidth = image.width
			val yHeight = image.height

			// RGBA output, 4 bytes per pixel
			val rgbaLength = yWidth * yHeight * 4

			val rgbaArray = ByteArray(rgbaLength)

			// Y plane followed by the two chroma planes
			val yBuffer = planes[0].buffer
			val uBuffer = planes[1].buffer
			val vBuffer = planes[2].buffer

			// For YUV_420_888 the two chroma planes share row and pixel stride, so plane 1's
			// strides serve both.
			YuvConverter.yuv420ToRgba(yBuffer, uBuffer, vBuffer, yWidth, yHeight, planes[0].rowStride, planes[1].rowStride, planes[1].pixelStride, rgbaArray)

			// The image is released before the listener runs. With only two buffers, holding it
			// longer would make acquireLatestImage fail.
			image.close()

			// Base64.DEFAULT inserts line breaks, and Base64.decode with DEFAULT reads the wrapped
			// string back.
			frameListener(Base64.encodeToString(rgbaArray, Base64.DEFAULT))

		}
	}

	/** Start recording to the given file */
	fun startRecording(
		activity: Activity,
		context: Context,
		filename: String,
		useLocation: Boolean,
		latitude: Float,
		longitude: Float
	) {
		// Nothing inside suspends, so runBlocking here only runs the block on the caller's thread.
		runBlocking {
			Log.d(
				TAG,
				"starting start thread"
			)

			// A second start while recording does nothing.
			if (recording) {
				return@runBlocking
			}

			val cameraManager: CameraManager =
				context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

			// This throws NullPointerException if initialize has not opened a camera.
			val cameraId = cameraDevice!!.id
			val cameraCharacteristics =
				cameraManager.getCameraCharacteristics(cameraId)

			val orientation: Int = cameraCharacteristics.get(
				CameraCharacteristics.SENSOR_ORIENTATION
			)!!

			// This throws IllegalArgumentException for names that escape the app's external files
			// directory, before the orientation is locked.
			outputFile = resolveFile(
				context,
				filename
			)
			// If encoder.start throws, recording stays false, the orientation is not locked and
			// the request is not swapped, so a later stopRecording returns at once.
			encoder.start(
				outputFile!!,
				orientation,
				useLocation,
				latitude,
				longitude
			)
			// Set only once the encoder runs, so that a rejected start leaves nothing to stop.
			recording = true

			// locks to current orientation
			activity.requestedOrientation =
				ActivityInfo.SCREEN_ORIENTATION_LOCKED

			// Lets a pending stop request proceed
			recordingCondition.open()

			// Switch the repeating request to the one that also feeds the encoder
			captureSession?.setRepeatingRequest(recordingRequest!!, object : CameraCaptureSession.CaptureCallback() {
				// This runs on cameraThread, with one encodeFrame per completed capture while
				// recording is active.
				override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
					// Only call a frame encode if we enabled the recording
					if (isRecordingActive()) {
						encoder.encodeFrame()
					}
				}
			}, cameraHandler)


			// Used to enforce a minimum recording length on stop
			recordStartTime = System.currentTimeMillis()

			Log.d(
				TAG,
				"started start thread"
			)
		}

	}

	/**
	 * Blocks the caller through the whole shutdown: it waits for startRecording's signal and the
	 * encoder's tracks, stops repeating, waits for onReady, keeps at least one second since the
	 * start, stops the encoder, scans the file and restarts the preview. With no recording it
	 * returns at once.
	 */
	fun stopRecording(
		activity: Activity,
		context: Context
	) {

		return runBlocking {

			Log.d(
				TAG,
				"Camera2 - Recording stop requested"
			)
			// If the recording has not started, return
			if (!recording) {
				return@runBlocking
			}

			Log.d(
				TAG,
				"Recording condition - fired"
			)
			// This blocks until startRecording has started the encoder.
			recordingCondition.block() // block until recording ok
			Log.d(
				TAG,
				"Recording condition - recording block completed"
			)

			// Wait for the recording to finish
			encoder.awaitTracks()
			Log.d(
				TAG,
				"Recording condition - finished waiting for encoder flush"
			)

			// Stop the repeating request
			captureSession?.stopRepeating()
			// We need to wait for sessions to complete all pending requests before closing again
			Log.d(
				TAG,
				"capture session waiting on completely close"
			)
			// onReady opens this on cameraThread once stopRepeating has drained and
			// isRecordingActive still holds.
			sessionCondition.block()
			Log.d(
				TAG,
				"capture session is closed and unblocked"
			)

			// restore orientation
			activity.requestedOrientation =
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

			// Make sure at least one second has passed since recording started
			val recordingDuration = (System.currentTimeMillis() - recordStartTime)
			// For example, if 300 ms have elapsed, the delay is 700 ms before the encoder is
			// stopped.
			if (recordingDuration < 1000) {
				// delay suspends inside runBlocking, so the caller's thread still waits the full
				// time.
				delay(1000 - recordingDuration)
			}

			Log.d(
				TAG,
				"Camera2 - Recording stopped. Output file: $outputFile"
			)

			// Stop the encoder and release
			encoder.stop()


			// Make the file visible to the media scanner
			MediaScannerConnection.scanFile(
				context,
				arrayOf(outputFile?.absolutePath),
				null,
				null
			)

			// Restart our preview session to give data back live to the application
			if (cameraDevice != null) {
				// This replaces the encoder and image reader with new instances using the
				// parameters stored at initialization.
				startSessionInternal(
					cameraDevice!!,
					videoWidth,
					videoHeight,
					previewWidth,
					previewHeight,
					bitrate,
					frameRate,
					dynamicRange,
					stabilization
				)
			}

		}


	}

	fun release() {
		closeCamera()
		// quitSafely still runs the reader's close, posted before it.
		closeImageReader()
		imageThread.quitSafely()
		// Once this looper quits, cameraHandler.post returns false, so HandlerExecutor throws
		// RejectedExecutionException for any later session callback.
		cameraThread.quitSafely()
	}

	/**
	 * Closes the current reader on imageThread, after any frame that it is still handing on.
	 */
	private fun closeImageReader() {
		// The current reader is captured before posting, so a later startSessionInternal that
		// assigns a new reader does not change which one closes. Before the first session there is
		// no reader and nothing is posted.
		if (::imageReader.isInitialized) imageReader.let { reader -> imageHandler.post { reader.close() } }
	}

	fun closeCamera() {
		// CameraDevice.close also ends its capture session, and the cameraDevice field keeps the
		// closed device.
		cameraDevice?.close()
	}

	/**
	 * This is invoked on imageThread with each frame as Base64-encoded RGBA.
	 */
	@Volatile
	public var frameListener: ((String) -> Unit) = {}

	/**
	 * Adapts a Handler to the Executor that SessionConfiguration takes.
	 */
	private class HandlerExecutor(
		private val handler: Handler
	) : Executor {
		override fun execute(command: Runnable) {
			// post returns false once the looper is quitting, and the Executor contract requires
			// rejection then.
			if (!handler.post(
					command
				)) {
				throw RejectedExecutionException(
					"$handler is shutting down"
				)
			}
		}
	}

}
