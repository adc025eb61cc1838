/*
 * Robolectric tests of the addresses StoreLauncher opens. Without activity checks the Play Store
 * app link is started. With checks on and no handler, nothing starts. Once a browser for http and
 * https is registered, the web page opens instead. The Amazon developer page takes the publisher
 * from the subclass.
 */
package app.market

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreLauncherTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * An anonymous subclass fixes the store and gives "Pub" as the publisher name.
     */
    private fun launcher(store: StoreLauncher.Store) = object : StoreLauncher() {
        override val store = store
        override val publisherName = "Pub"
    }

    /**
     * Takes the next started activity off Robolectric's queue and returns its data, or null when
     * none was started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity?.dataString

    @Test
    fun appPageOpensTheStoreApp() {
        launcher(StoreLauncher.Store.PLAY_STORE).openAppPage(activity, "org.example.app")
        assertEquals("market://details?id=org.example.app", opened())
    }

    @Test
    fun webPageWithoutStoreAppAndAmazonUsesItsOwnPublisher() {
        // With checks on, starting an intent that no activity resolves fails. The null below shows
        // the launcher let nothing start and the test still passes.
        shadowOf(activity.application).checkActivities(true)
        launcher(StoreLauncher.Store.PLAY_STORE).openAppPage(activity, "org.example.app")
        assertEquals(null, opened())

        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        // The DEFAULT category is needed for startActivity to resolve an implicit intent to this
        // browser.
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
        launcher(StoreLauncher.Store.PLAY_STORE).openAppPage(activity, "org.example.app")
        assertEquals("https://play.google.com/store/apps/details?id=org.example.app", opened())
        launcher(StoreLauncher.Store.AMZ).openDeveloperPage(activity)
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=Pub&showAll=1", opened())
    }
}
