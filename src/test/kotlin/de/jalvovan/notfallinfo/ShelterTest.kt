/*
 * Drives MainActivity's shelter screens under Robolectric. The citizen list shows the built-in
 * entries plus stored dynamic shelters, while the commander list shows only dynamic ones. The
 * create dialog signs a new shelter and hands it to the repository, swarm and mast. Deleting from
 * the list stores a signed deletion record that keeps the shelter out afterwards. Rows are counted
 * by walking the view tree with TestSupport.viewsIn.
 */
package de.jalvovan.notfallinfo

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.crypto.CryptoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ShelterTest : AppTest() {

    /**
     * MaterialButton is itself a TextView, so the delete buttons are filtered out and each list
     * row's text view counts once.
     */
    private fun texts(container: View) = TestSupport.viewsIn<TextView>(container).filter { it !is MaterialButton }

    /** Fills the create dialog; [coords] typed by hand before the town is chosen. */
    private fun createShelter(activity: MainActivity, name: String, townIndex: Int, coords: Pair<String, String>? = null) {
        // Field order in the dialog is 0 name, 1 address, 3 capacity, 4 and 5 coordinates; index 2
        // is left as the dialog fills it.
        activity.binding.btnCreateShelter.performClick()
        val dialog = TestSupport.latestDialog()
        val fields = TestSupport.viewsIn<EditText>(dialog.window!!.decorView)
        fields[0].setText(name)
        fields[1].setText("Am Sportplatz 2")
        fields[3].setText("120 Plätze")
        if (coords != null) {
            // Each field gets focus before its text so the dialog treats the coordinates as typed
            // by hand; the test expects them to survive the town chosen afterwards.
            fields[4].requestFocus(); fields[4].setText(coords.first)
            fields[5].requestFocus(); fields[5].setText(coords.second)
        }
        // The second spinner picks the town, and idle lets its selection listener run before the
        // positive button is pressed.
        TestSupport.viewsIn<Spinner>(dialog.window!!.decorView)[1].setSelection(townIndex)
        TestSupport.idle()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun citizenListShowsAllCommanderListOnlyDynamic() {
        val empty = TestSupport.startActivity().get().binding
        // With no stored shelters the citizen list holds 14 text rows; each dynamic shelter adds
        // one, giving 15 at the next check and 16 after two creates.
        assertEquals(14, texts(empty.llCitizenShelterContainer).size)
        assertEquals(View.VISIBLE, empty.tvNoSheltersYet.visibility)

        repository.saveShelter(TestSupport.signedShelter(7001, "Gemeindehaus"))
        val b = TestSupport.startActivity().get().binding
        val citizen = texts(b.llCitizenShelterContainer)
        assertEquals(15, citizen.size)
        // A row splits the info tag off: "[THW] Feldbetten" shows as "Feldbetten", and the tag
        // follows the capacity as "👥 80 Plätze · THW".
        assertEquals(listOf("🏠 Gemeindehaus", "Hauptstraße 1", "Feldbetten", "👥 80 Plätze · THW"), citizen[0].text.lines())
        assertEquals(listOf("🏠 Gemeindehaus"), texts(b.llShelterContainer).map { it.text.lines().first() })
        assertEquals(View.GONE, b.tvNoSheltersYet.visibility)
    }

    @Test
    fun publishSignedSheltersWithTownOrTypedCoordinates() {
        val mast = startMast()
        TestSupport.login()
        val activity = TestSupport.startActivity().get()
        // An empty name is refused with a toast and nothing is stored.
        createShelter(activity, "", 0)
        assertEquals("Bitte einen Namen für die Notunterkunft angeben.", ShadowToast.getTextOfLatestToast())
        assertTrue(repository.getDynamicShelters().isEmpty())

        createShelter(activity, "Turnhalle Nord", 0)
        createShelter(activity, "Zelt am See", 1, "51.12345" to "7.40001")
        // getDynamicShelters lists the newest first, so the destructuring puts the second creation
        // first.
        val (second, first) = repository.getDynamicShelters()
        // With no typed coordinates, the shelter takes town 0's position.
        assertEquals(Triple("Turnhalle Nord", 51.025, 7.568), Triple(first.name, first.latitude, first.longitude))
        assertEquals(Triple("Zelt am See", 51.12345, 7.40001), Triple(second.name, second.latitude, second.longitude))
        // The dialog fills info with the creator's bracketed tag instead of free text.
        assertEquals("[🚒 Feuerwehr & Kreisleitstelle OBK]", first.info)
        val crypto = CryptoManager(activity)
        for (s in listOf(first, second)) {
            // Ids must fit an unsigned 32-bit value.
            assertTrue(s.id <= 0xFFFFFFFFL)
            // Rebuilding shelterPayload from the stored fields proves the signature covers exactly
            // what was saved.
            assertTrue(crypto.verifyCustomPayload(CryptoManager.shelterPayload(s.id, s.timestamp, s.name, s.address,
                s.info, s.capacity, s.latitude, s.longitude), s.signature))
        }
        // The swarm now broadcasts the most recent shelter.
        assertEquals(second.id, TestSupport.swarmPayload().getLong("id"))
        // Publishing to the mast runs in the background, so the test polls until both shelters
        // arrive.
        waitUntil { mast.shelters.size == 2 }
        assertEquals(listOf("🏠 Zelt am See", "🏠 Turnhalle Nord"), texts(activity.binding.llShelterContainer).map { it.text.lines().first() })
        assertEquals(16, texts(activity.binding.llCitizenShelterContainer).size)
    }

    @Test
    fun deletingFromListSignsRecordAndBlocksReturn() {
        val mast = startMast()
        TestSupport.login()
        val shelter = TestSupport.signedShelter(7002, "Mehrzweckhalle")
        repository.saveShelter(shelter)
        val activity = TestSupport.startActivity().get()
        // The only MaterialButton is the delete button of the single dynamic shelter; the positive
        // button then confirms it.
        TestSupport.viewsIn<MaterialButton>(activity.binding.llShelterContainer).single().performClick()
        TestSupport.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        assertTrue(repository.getDynamicShelters().isEmpty())
        assertEquals(14, texts(activity.binding.llCitizenShelterContainer).size)
        assertEquals(View.VISIBLE, activity.binding.tvNoSheltersYet.visibility)
        val record = repository.getDeletedShelterRecords().single()
        // The record is signed as "id|DELETE|timestamp" with the record's own timestamp.
        assertTrue(CryptoManager(activity).verifyCustomPayload("7002|DELETE|${record.timestamp}", record.signature))
        assertEquals("SHELTER_DELETE", TestSupport.swarmPayload().getString("kind"))
        waitUntil { mast.deletedShelters.isNotEmpty() }
        assertEquals(record.signature, org.json.JSONObject(mast.deletedShelters.single()).getString("sig"))
        // Even a correctly signed shelter is refused once its id has a deletion record.
        assertFalse(repository.saveShelter(shelter))
    }
}
