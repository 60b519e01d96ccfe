/*
 * Robolectric UI tests for the alert tab. The tab shows the signed alert for the subscribed
 * region, follows the region spinner, reports the cached position and lets the user pick and test
 * an alarm tone. Alerts are saved through TestSupport.repository before a fresh activity is
 * started. Later changes are shown either by calling updateAlertUI or by letting the looper run
 * with TestSupport.idle.
 */
package de.jalvovan.notfallinfo

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.signedAlert
import de.jalvovan.notfallinfo.audio.AlarmSoundManager
import de.jalvovan.notfallinfo.model.RegionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlertTabTest : AppTest() {

    @Test
    fun showsHomeRegionAlertAndFollowsRegionChoice() {
        // With nothing stored, the region ALLE shows a placeholder text and an empty message id.
        val empty = TestSupport.startActivity().get().binding
        assertEquals("Keine aktuelle Warnung für ALLE.", empty.tvMessageBody.text.toString())
        assertEquals("", empty.tvMessageId.text.toString())

        // The bracketed institution on the first line is split off into tvAlertInstitution, and
        // only the remaining lines form the body.
        repository.saveAlert(signedAlert(10, "Wiehl", "[🚒 Feuerwehr OBK]\nStraße gesperrt", 50.95, 7.55, 3.0))
        repository.saveAlert(signedAlert(11, "Lindlar", "[⚙️ THW]\nSandsäcke am Bauhof"))
        repository.setSubscribedRegion("Wiehl")
        val b = TestSupport.startActivity().get().binding
        assertEquals("Wiehl", b.spinnerCitizenRegion.selectedItem)
        assertEquals("Straße gesperrt", b.tvMessageBody.text.toString())
        assertEquals("🚒 Feuerwehr OBK", b.tvAlertInstitution.text.toString())
        assertEquals("Meldung #10", b.tvMessageId.text.toString())
        assertEquals("Stand: 16.12.2026 10:00", b.tvTimestamp.text.toString())
        // The 3.0 km radius is written with a German decimal comma. The Lindlar alert is created
        // without center and radius arguments and later shows the region alone.
        assertEquals("Region: Wiehl · Radius 3,0 km", b.tvAlertRegionAndRadius.text.toString())
        assertTrue(b.tvKryptoBadge.text.contains("gültig"))

        // Choosing Lindlar must store the subscription and switch the shown alert without
        // restarting the activity.
        b.spinnerCitizenRegion.setSelection(RegionConfig.REGIONS.indexOf("Lindlar"))
        TestSupport.idle()
        assertEquals("Lindlar", repository.getSubscribedRegion())
        assertEquals("Sandsäcke am Bauhof", b.tvMessageBody.text.toString())
        assertEquals("Region: Lindlar", b.tvAlertRegionAndRadius.text.toString())
        assertTrue(b.tvRegionHelp.text.startsWith("1 Warnung"))
    }

    @Test
    fun positionLineWithAndWithoutCachedPosition() {
        val activity = TestSupport.startActivity().get()
        assertTrue(activity.binding.tvCitizenGeoStatus.text.startsWith("Noch keine Position bekannt"))
        // A position saved just now is shown with five decimals and an age of 0 minutes once the
        // UI is refreshed by hand.
        repository.saveLastKnownLocation(51.02345, 7.56789)
        activity.updateAlertUI()
        assertEquals("Position: 51.02345, 7.56789 (vor 0 Min.)", activity.binding.tvCitizenGeoStatus.text.toString())
    }

    @Test
    fun alarmSoundPresetCustomToneAndTestButton() {
        val activity = TestSupport.startActivity().get()
        val b = activity.binding
        // Item 1 of the chooser is the BOS pager preset, and its title becomes the current-sound
        // label.
        b.btnSelectAlarmSound.performClick()
        shadowOf(TestSupport.latestDialog().listView).performItemClick(1)
        assertEquals(AlarmSoundManager.PRESET_BOS_PAGER, AlarmSoundManager.getSelectedPresetId(activity))
        assertEquals(AlarmSoundManager.PRESETS[1].title, b.tvCurrentAlarmSound.text.toString())

        b.btnSelectAlarmSound.performClick()
        // The last list entry opens the system ringtone picker instead of selecting a preset.
        shadowOf(TestSupport.latestDialog().listView).performItemClick(AlarmSoundManager.PRESETS.lastIndex)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val uri = TestSupport.playableTone()
        // Passing the picker result back to the activity stores the URI as the custom tone.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
        assertEquals(uri, AlarmSoundManager.getCustomRingtoneUri(activity))
        assertTrue(b.tvCurrentAlarmSound.text.startsWith("🎵 Eigener Ton: "))

        // The picked tone plays through Ringtone.
        AlarmSoundManager.stopAlarm()
        // The test button toggles: the first click starts playback, which begins asynchronously
        // and therefore needs waitUntil, and the second click stops it.
        b.btnTestAlarmSound.performClick()
        TestSupport.waitUntil { AlarmSoundManager.isCurrentlyPlaying() }
        b.btnTestAlarmSound.performClick()
        assertFalse(AlarmSoundManager.isCurrentlyPlaying())
    }
}
