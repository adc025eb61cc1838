/*
 * Inflates view bindings under the app theme and checks that each field is the very view the
 * layout holds. This includes progressRow, a nested binding reached through its root and children.
 * Binding a layout that lacks a required view throws NullPointerException naming the id by its
 * full resource name.
 */
package ui.binding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import net.garnovan.android.ftpserver.tv.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_FtpServer)

    @Test
    fun layoutsInflateIntoTheirBindingsAndBindNamesAMissingView() {
        val dialog = DialogBinding.inflate(LayoutInflater.from(themed), null, false)
        assertSame(dialog.root.findViewById(R.id.progressRow), dialog.progressRow.root)
        assertSame(dialog.root.findViewById(R.id.editButton), dialog.progressRow.editButton)
        val parent = FrameLayout(themed)
        // attachToParent is true, so the item becomes a child of parent and parent.findViewById
        // reaches its views.
        val item = ListItemBinding.inflate(LayoutInflater.from(themed), parent, true)
        assertSame(parent.findViewById(R.id.sizeText), item.sizeText)

        // An empty LinearLayout has none of MainBinding's views, so bind fails on the first
        // required one it checks.
        val e = assertThrows(NullPointerException::class.java) { MainBinding.bind(LinearLayout(themed)) }
        assertEquals("Missing required view with ID: net.garnovan.android.ftpserver.tv:id/positiveButton", e.message)
    }
}
