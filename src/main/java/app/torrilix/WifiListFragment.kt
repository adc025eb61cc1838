/*
 * Shows the ssids list handed in by newInstance, merged with the device's saved Wi-Fi networks.
 * Checked items sort first, then items sort by case-insensitive SSID. newInstance stores the
 * caller's list reference, so every change made here is visible to the caller. onCreateView loads
 * the saved networks, sorts the list and attaches a WifiDetectionAdapter with this fragment as its
 * listener. It then sets ready in a posted message. After that, each toggle moves the item to its
 * sorted place through another post.
 */
package app.torrilix

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import listeners.WifiDetectionListener
import app.ftp.model.WifiSsidItem
import util.AddressUtils
import util.AndroidVersions
import net.garnovan.android.ftpserver.tv.R
import app.adapters.WifiDetectionAdapter
import decoration.ItemSpacingDecoration

class WifiListFragment : BaseFragment(), WifiDetectionListener {

    private var listener: WifiDetectionSetupDialog? = null
    private lateinit var ssids: ArrayList<WifiSsidItem>
    private lateinit var recyclerView: RecyclerView
    private lateinit var infoTextView: View
    /**
     * Stays false until the message posted in onCreateView runs, so earlier toggles only update
     * the flag and do not reorder rows.
     */
    private var ready: Boolean = false

    override fun onNetworkToggled(position: Int, checked: Boolean) {
        val wifiSsid = ssids[position]
        // An unchanged state returns here, so no reorder happens.
        if (wifiSsid.checked == checked)
            return
        wifiSsid.checked = checked
        if (ready) {
            postInsertSsid(position, wifiSsid)
        }
    }

    private fun postInsertSsid(position: Int, wifiSsid: WifiSsidItem) {
        // The move is deferred to the view's message queue, so the list and adapter change after
        // the current callback returns rather than during it.
        recyclerView.post {
            insertSsidAt(position, wifiSsid)
        }
    }

    // Moves the item from its old position to its sorted place (checked first, then by name).
    private fun insertSsidAt(position: Int, wifiSsid: WifiSsidItem) {
        try {
            // An out-of-range position makes removeAt throw before anything changes, and the catch
            // swallows it.
            ssids.removeAt(position)

            var i = 0
            while (true) {
                if (i >= ssids.size) {
                    break
                }
                val curWifiSsid = ssids[i]
                // An unchecked item skips past every checked one. Otherwise the loop stops at the
                // first name that is not smaller, or, for a checked item, at the first unchecked
                // one. Example: with [A✓, C] and B✓ being placed, A is passed and the loop stops
                // at C, giving i=1. D✓ also stops at C, because C is unchecked.
                if (wifiSsid.checked || !curWifiSsid.checked) {
                    val ret = wifiSsid.ssid.compareTo(curWifiSsid.ssid, true)
                    if (ret <= 0) {
                        break
                    } else if (wifiSsid.checked && !curWifiSsid.checked) {
                        break
                    }
                }
                i += 1
            }
            ssids.add(i, wifiSsid)
            // The adapter is notified of a removal and an insertion instead of a move.
            recyclerView.adapter!!.notifyItemRemoved(position)
            recyclerView.adapter!!.notifyItemInserted(i)
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.debug("onCreateView")
        val view = inflater.inflate(R.layout.fragment_wifi_detection, container, false)
        recyclerView = view.findViewById(R.id.recycler_view_wifi_detection)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ItemSpacingDecoration(activity))
        infoTextView = view.findViewById(R.id.text_view_wifi_android_q_information)

        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        when {

            wifiManager == null ->
                showErrorDialog(R.string.error_device_does_not_have_wifi,
                    android.R.string.ok,
                    null,
                    -1,
                    null)

            // The list is unset when the fragment was created without newInstance, so an error is
            // shown instead of the list.
            !::ssids.isInitialized ->
                showErrorDialog(R.string.error_activity_recreated,
                    android.R.string.ok,
                    null,
                    -1,
                    null)

            else -> {
                try {
                    // A failure while reading saved networks is ignored, so the passed-in items
                    // are still listed.
                    loadSavedNetworks(wifiManager)
                } catch (ignored: Exception) {
                }
                sortAndUpdateVisibility()
                recyclerView.adapter = WifiDetectionAdapter(activity, ssids, this)
                // Setting ready in a posted message keeps toggles that arrive during initial setup
                // from reordering rows.
                recyclerView.post {
                    markReady()
                }
            }
        }
        return view
    }

    private fun markReady() {
        ready = true
    }

    @SuppressLint("MissingPermission")
    private fun loadSavedNetworks(wifiManager: WifiManager) {
        // A null result shows an error and leaves the list unmerged.
        val wifiConfigurations = wifiManager.configuredNetworks
        if (wifiConfigurations != null) {
            val savedWifiSsids = ArrayList<WifiSsidItem>()
            for (cfg in wifiConfigurations) {
                if (cfg != null) {
                    // Configurations whose SSID normalizes to null are skipped.
                    val ssid = AddressUtils.normalizeSsid(cfg.SSID)
                    if (ssid != null) {
                        savedWifiSsids.add(WifiSsidItem(ssid, false, false))
                    }
                }
            }
            // contains relies on WifiSsidItem equality. Existing items with no saved match are
            // flagged as missing rather than removed.
            for (ssid in ssids) {
                if (!savedWifiSsids.contains(ssid)) {
                    ssid.setMissing(true)
                }
            }
            for (ssid in savedWifiSsids) {
                // Saved networks not already listed are appended unchecked; sorting happens
                // afterwards.
                if (!ssids.contains(ssid)) ssids.add(ssid)
            }
        } else {
            showError(getString(R.string.msg_could_not_get_saved_networks))
        }
    }

    private fun sortAndUpdateVisibility() {
        ssids.sortWith { left, right -> compareSsid(left, right) }
        // The Android Q information text is shown only when the list is empty on Q or newer.
        infoTextView.visibility =
            if (ssids.isEmpty() && AndroidVersions.isAtLeast(Build.VERSION_CODES.Q)) View.VISIBLE
            else View.GONE
    }

    private fun compareSsid(left: WifiSsidItem, right: WifiSsidItem): Int {
        // Example: checked "b" against unchecked "a" gives -1, so "b" comes first. Two unchecked
        // items "a" and "B" compare case-insensitively, so "a" comes first.
        return if (left.checked xor right.checked)
            when {
                left.checked -> -1
                else -> 1
            }
        else left.ssid.compareTo(right.ssid, true)
    }

    fun refresh() {
        // Re-sorts the list and rebinds every row, so items changed elsewhere are shown in sorted
        // order.
        sortAndUpdateVisibility()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(parent: WifiDetectionSetupDialog, ssids: ArrayList<WifiSsidItem>) =
            WifiListFragment().apply {
                listener = parent
                this.ssids = ssids
            }
    }
}
