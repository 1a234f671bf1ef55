// Stand-in for the camera device: androidx.camera (camera-core, camera-lifecycle) is not served
// here, so this file declares the few CameraX classes and members the app calls and fakes the
// camera behind them. No preview is drawn.
//
// Setting: the Java system property "floatingqa.camera.frame" names a JPEG file. Each capture
// copies that file into the OutputFileOptions file, as if the camera had photographed it. When the
// property is unset or the file does not exist, the capture reports
// ImageCaptureException(ERROR_CAPTURE_FAILED) through OnImageSavedCallback.onError.

package androidx.camera.core

import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

/** Stand-in for the camera device: base of the use cases bound to a camera. */
abstract class UseCase

/** Stand-in for the camera device: only the back camera is offered. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** Stand-in for the camera device: a preview that shows nothing. */
class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: Any)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

/** Stand-in for the camera device: error of a capture. */
class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)

/** Stand-in for the camera device: captures copy the JPEG file named by [FRAME_PROPERTY]. */
class ImageCapture private constructor(val captureMode: Int, val flashMode: Int) : UseCase() {

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        private var flashMode = FLASH_MODE_OFF
        fun setCaptureMode(mode: Int): Builder = apply { captureMode = mode }
        fun setFlashMode(mode: Int): Builder = apply { flashMode = mode }
        fun build(): ImageCapture = ImageCapture(captureMode, flashMode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            val frame = System.getProperty(FRAME_PROPERTY)?.let(::File)
            if (frame == null || !frame.isFile) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "no camera frame ($FRAME_PROPERTY)", null))
                return@execute
            }
            try {
                frame.copyTo(options.file, overwrite = true)
            } catch (e: Exception) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "cannot write ${options.file}", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
        }
    }

    companion object {
        /** System property naming the JPEG file that the next capture delivers. */
        const val FRAME_PROPERTY = "floatingqa.camera.frame"
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_UNKNOWN = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
    }
}
