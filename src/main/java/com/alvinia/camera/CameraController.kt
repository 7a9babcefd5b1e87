package com.alvinia.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.alvinia.data.files.PrivateFileStore
import java.io.File

/**
 * Binds CameraX preview and still capture. Capture files are created via
 * [PrivateFileStore].
 */
class CameraController(context: Context, private val files: PrivateFileStore) {
    private val appContext = context.applicationContext
    /**
     * Set only once the provider future resolves; until then unbind does nothing.
     */
    private var provider: ProcessCameraProvider? = null

    /** Create a fresh private destination file for the next capture. */
    fun newCaptureFile(): File = files.newCaptureFile()

    fun outputOptions(file: File): ImageCapture.OutputFileOptions =
        ImageCapture.OutputFileOptions.Builder(file).build()

    /**
     * Bind camera use cases to [previewView] and [imageCapture] under [lifecycleOwner].
     * Posts [onError] if the camera can't be opened.
     */
    fun bind(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        imageCapture: ImageCapture,
        onError: (Exception) -> Unit,
    ) {
        val future = ProcessCameraProvider.getInstance(appContext)
        // The listener runs on the main thread; failures from get() or binding reach onError
        // there, not the caller.
        future.addListener({
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                // Clears any earlier binding so calling bind again does not leave the old preview
                // and capture bound.
                cameraProvider.unbindAll()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // imageCapture can take pictures only after this binding succeeds.
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageCapture,
                )
            } catch (e: Exception) {
                onError(e)
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    /**
     * Unbinds every use case on the shared provider, not only those bound by this class.
     */
    fun unbind() {
        provider?.unbindAll()
    }
}
