/*
 * Tests the checklist tab, which has 16 checkboxes with item 0 already ticked and a progress text
 * and bar that follow each tick. Ticks must survive activity recreation. Reset needs a confirming
 * dialog and returns the list to its initial state.
 */
package de.jalvovan.notfallinfo

import android.content.DialogInterface
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Test

class ChecklistTest : AppTest() {

    /**
     * Indices used in these tests are positions in this list of checkboxes.
     */
    private fun boxes(activity: MainActivity) = TestSupport.viewsIn<CheckBox>(activity.binding.llChecklistItemsContainer)

    @Test
    fun ticksCountAndSurviveRecreation() {
        val controller = TestSupport.startActivity()
        val first = boxes(controller.get())
        assertEquals(16, first.size)
        assertEquals(listOf(0), first.indices.filter { first[it].isChecked })
        assertEquals("1 / 16 erledigt", controller.get().binding.tvChecklistProgressText.text.toString())
        first[3].performClick()
        first[7].performClick()
        assertEquals("3 / 16 erledigt", controller.get().binding.tvChecklistProgressText.text.toString())
        assertEquals(3, controller.get().binding.pbChecklistProgress.progress)

        // Recreation rebuilds the views, so the ticks have to come from stored state and not from
        // the old checkboxes.
        controller.recreate()
        TestSupport.idle()
        assertEquals(listOf(0, 3, 7), boxes(controller.get()).let { b -> b.indices.filter { b[it].isChecked } })
    }

    @Test
    fun resetAfterConfirmation() {
        val activity = TestSupport.startActivity().get()
        boxes(activity)[5].performClick()
        activity.binding.btnResetChecklist.performClick()
        // The reset button alone changes nothing: box 5 plus the preset box still count 2 until
        // the dialog's positive button is pressed.
        assertEquals("2 / 16 erledigt", activity.binding.tvChecklistProgressText.text.toString())
        TestSupport.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals("1 / 16 erledigt", activity.binding.tvChecklistProgressText.text.toString())
        assertEquals(listOf(0), boxes(activity).let { b -> b.indices.filter { b[it].isChecked } })
    }
}
