package de.jalvovan.notfallinfo

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Gemeinsame Hilfen der Tests: Behörden-Schlüssel aus stubs/, Start der MainActivity. */
object TestSupport {
    val authorityKey: String by lazy {
        File("stubs/authority-key.txt").readLines().last { it.isNotBlank() && !it.startsWith("#") }.trim()
    }

    fun startActivity(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
