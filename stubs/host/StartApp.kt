package de.jalvovan.notfallinfo.host

// Stand-in for the Android host: starts the mast and tile stand-ins on loopback, points the app
// at them, starts MainActivity under Robolectric (the host here), shows each of the four tabs and
// saves what it draws as target/start/tab-N.png. Nothing else.

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import de.jalvovan.notfallinfo.MainActivity
import MastStandIn
import TileStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val mast = MastStandIn(0).start()
        val tiles = TileStandIn(0).start()
        System.setProperty("notfallinfo.mast.host", "127.0.0.1:${mast.port()}")
        System.setProperty(MainActivity.PROP_TILE_URL, "http://127.0.0.1:${tiles.port()}/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val out = File("target/start").apply { mkdirs() }
        for (i in 0 until activity.binding.tabLayout.tabCount) {
            activity.binding.tabLayout.getTabAt(i)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "tab-$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Gespeichert: target/start/tab-$i.png")
        }
        mast.stop()
        tiles.stop()
    }
}
