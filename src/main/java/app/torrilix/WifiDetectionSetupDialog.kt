/*
 * Lets the user edit two SSID lists, one for the connected state and one for the disconnected
 * state, on a two-page pager, and saves the checked entries to preferences. onCreateView loads
 * both stored string sets into the two lists before the pager is built, so each WifiListFragment
 * page is created with one of those lists. The add-SSID dialog's callback merges the new SSID into
 * both lists and then refreshes every page. The done action writes the checked SSIDs of each list
 * back under the same keys and closes the dialog.
 */
package app.torrilix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArraySet
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import app.ftp.model.WifiSsidItem
import util.AccessPathPrefs
import net.garnovan.android.ftpserver.MainActivity
import net.garnovan.android.ftpserver.tv.R
import net.garnovan.android.ftpserver.views.CustomViewPager
import adapters.GeneralPagerAdapter
import base.BaseDialogFragment

/**
 * A [DialogFragment] for setting up the Wi-Fi SSID lists used for Wi-Fi detection.
 */
class WifiDetectionSetupDialog : BaseDialogFragment(),
    Toolbar.OnMenuItemClickListener {

    private var connectedSsids = ArrayList<WifiSsidItem>()
    private var disconnectedSsids = ArrayList<WifiSsidItem>()

    private lateinit var viewPager: CustomViewPager
    private lateinit var tabLayout: TabLayout

    /**
     * On create.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // STYLE_NO_TITLE removes the dialog's own title bar, leaving the layout's toolbar as the
        // only header.
        setStyle(STYLE_NO_TITLE, theme)

        logger.debug("onCreate")
    }

    /**
     * Create view.
     */
    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")

        // Inflate the layout for this fragment.
        val view = inflater.inflate(
            R.layout.fragment_dialog_wifi_detection_setup,
            container,
            false
        )

        // Toolbar navigation.
        val toolbar = view.findViewById<MaterialToolbar>(
            R.id.fragment_dialog_wifi_detection_setup_toolbar)
        // The navigation icon closes the dialog without saving, and allowing state loss avoids an
        // exception if the host's state is already saved.
        toolbar.setNavigationOnClickListener { dismissAllowingStateLoss() }

        // Toolbar menu.
        val hasTabs = (activity as MainActivity).shouldShowTabNavigation()
        // The arrow items show only when the host reports tab navigation, and the cast means any
        // host other than MainActivity throws a ClassCastException.
        toolbar.menu.findItem(R.id.action_left).isVisible = hasTabs
        toolbar.menu.findItem(R.id.action_right).isVisible = hasTabs
        toolbar.setOnMenuItemClickListener(this)

        // Load saved SSID from preference.
        AccessPathPrefs.getStringSet(
            context,
            "garnovan.ftpserver.SaveWifiList"
        ).forEach { ssid ->
            if (ssid != null) {
                // Null entries from the stored set are skipped, so every list item has a real
                // SSID.
                connectedSsids.add(
                    WifiSsidItem(
                        ssid,
                        true,
                        false
                    )
                )
            }
        }

        AccessPathPrefs.getStringSet(
            context,
            "garnovan.ftpserver.SaveWifiDisconnectedList"
        ).forEach { ssid ->
            if (ssid != null) {
                disconnectedSsids.add(
                    WifiSsidItem(
                        ssid,
                        true,
                        false
                    )
                )
            }
        }

        // Pages and tabs.
        viewPager = view.findViewById(R.id.viewpager_wifi_detection)
        setupPager(viewPager)
        tabLayout = view.findViewById(R.id.tab_layout_wifi_detection)
        // setupWithViewPager builds the tabs from the adapter, whose titles are resource ids as
        // text, so setTabTitles must run after it to show the real strings.
        tabLayout.setupWithViewPager(viewPager)
        setTabTitles(tabLayout)

        return view
    }

    /**
     * Menu item on click event.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_ssid -> showAddSsidDialog()
            // getTabAt returns null for a missing index, and the safe call then makes the item do
            // nothing.
            R.id.action_left -> tabLayout.getTabAt(0)?.select()
            R.id.action_right -> tabLayout.getTabAt(1)?.select()
            R.id.action_done -> {
                // A single set is filled for the connected list, written, cleared, and then
                // refilled, so the second write holds only the disconnected list's checked SSIDs.
                val ssidList = ArraySet<String>()

                connectedSsids.forEach {
                    if (it.isChecked) {
                        ssidList.add(it.ssid)
                    }
                }
                AccessPathPrefs.putStringSet(
                    context,
                    "garnovan.ftpserver.SaveWifiList",
                    ssidList,
                    false
                )

                ssidList.clear()

                disconnectedSsids.forEach {
                    if (it.isChecked) {
                        ssidList.add(it.ssid)
                    }
                }
                AccessPathPrefs.putStringSet(
                    context,
                    "garnovan.ftpserver.SaveWifiDisconnectedList",
                    ssidList,
                    true
                )
                dismissAllowingStateLoss()
                return true
            }
        }
        // Ids not handled above fall through to the standard options handler.
        return super.onOptionsItemSelected(item)
    }

    private fun showAddSsidDialog() {
        val dialog = AddSsidDialog.newInstance { ssid, isConnected, isChecked ->
            val wifiSsid = WifiSsidItem(ssid, isConnected)
            val wifiSsidDisconnected = WifiSsidItem(ssid, isChecked)

            // When contains reports a match, the first item with the same SSID takes the new
            // checked flag and no second entry is added, for example re-adding "Home" only updates
            // the existing "Home".
            var exists = connectedSsids.contains(wifiSsid)
            if (!exists) {
                connectedSsids.add(wifiSsid)
            } else {
                connectedSsids
                    .first { it.ssid == wifiSsid.ssid }
                    .isChecked = wifiSsid.isChecked
            }

            exists = disconnectedSsids.contains(wifiSsidDisconnected)
            if (!exists) {
                disconnectedSsids.add(wifiSsidDisconnected)
            } else {
                disconnectedSsids
                    .first { it.ssid == wifiSsidDisconnected.ssid }
                    .isChecked = wifiSsidDisconnected.isChecked
            }

            // The cast holds because setupPager adds only WifiListFragment pages, and both pages
            // are refreshed because both lists may have changed.
            val adapter = viewPager.adapter as GeneralPagerAdapter

            for (i in 0 until adapter.count) {
                val fragment = adapter.getFragment(i)

                (fragment as WifiListFragment).refresh()
            }
        }

        dialog.show(childFragmentManager, AddSsidDialog::class.java.simpleName)
    }

    private fun setupPager(viewPager: CustomViewPager?) {
        val adapter = GeneralPagerAdapter(childFragmentManager)

        // One page is added per title id, in array order, and any id other than the two known ones
        // yields no page.
        for (titleId: Int in tabTitleIds) {
            val fragment = when (titleId) {
                R.string.on_connected -> WifiListFragment.newInstance(
                    this,
                    connectedSsids
                )
                R.string.on_disconnected -> WifiListFragment.newInstance(
                    this,
                    disconnectedSsids
                )
                else -> null
            }
            fragment?.let {
                adapter.addFragment(fragment, titleId.toString())
            }
        }

        // With the limit equal to the tab count (2), neither page is destroyed while the other is
        // shown.
        viewPager!!.offscreenPageLimit = tabTitleIds.size

        viewPager.adapter = adapter
        // Swiping is turned off, so pages change only through the tabs or the left and right
        // items.
        viewPager.setPagingEnabled(false)
    }

    private fun setTabTitles(tabLayout: TabLayout?) {
        for (i in tabTitleIds.indices) {
            // Tab i gets title i because the pages were added in the same order as tabTitleIds.
            tabLayout!!.getTabAt(i)?.text = getString(tabTitleIds[i])
        }
    }

    companion object {
        /**
         * This order fixes the page order, with connected at index 0 and disconnected at index 1,
         * which matches the action_left and action_right handling.
         */
        private val tabTitleIds = intArrayOf(
            R.string.on_connected,
            R.string.on_disconnected
        )
    }
}
