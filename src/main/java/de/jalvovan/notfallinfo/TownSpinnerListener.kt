/*
 * Fills the latitude and longitude fields with a selected town's coordinates unless the user has
 * entered their own. The spinner position indexes the towns list, so that list must match the
 * spinner's entries in order. The shared AtomicBoolean is checked on each selection to decide
 * whether the fields are overwritten.
 */
package de.jalvovan.notfallinfo

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

import de.jalvovan.notfallinfo.model.RegionConfig

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class TownSpinnerListener(
    private val hasCustomCoords: AtomicBoolean,
    private val towns: List<String>,
    private val etLat: EditText,
    private val etLon: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Manually entered coordinates are kept; the shared flag lets its owner change this value.
        if (!hasCustomCoords.get()) {
            val coords = RegionConfig.getRegionCoordinates(towns[position])
            // Five decimals with Locale.US give a dot separator, e.g. 52.5 becomes "52.50000".
            etLat.setText(String.format(Locale.US, "%.5f", coords.first))
            etLon.setText(String.format(Locale.US, "%.5f", coords.second))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
