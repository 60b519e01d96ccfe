/*
 * Supplies an osmdroid overlay whose draw callback paints nothing, whatever the shadow pass.
 */
package de.jalvovan.notfallinfo.model

import android.graphics.Canvas
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

class OfflineBaseMapOverlay : Overlay() {
    override fun draw(canvas: Canvas?, mapView: MapView?, shadow: Boolean) {
        // Intentionally draws nothing
    }
}
