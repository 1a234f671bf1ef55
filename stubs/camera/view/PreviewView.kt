// Stand-in for the camera device: androidx.camera.view is not served here. An empty black frame
// in place of the camera preview.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** Stand-in for the camera device: shows no picture. */
class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }

    init {
        setBackgroundColor(Color.BLACK)
    }
}
