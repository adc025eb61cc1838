/*
 * A dialog with a toolbar and a save button. Its navigation icon dismisses it, and its add menu
 * action opens DdnsAddDialog as a child fragment. Providers returned from that dialog are routed
 * to onProfileAdded.
 */
package ddns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar
import app.ftp.server.ActivityHost
import ddns.provider.DdnsProvider
import net.garnovan.android.ftpserver.tv.R

class DdnsHelpDialog : DialogFragment() {

    private val profiles = mutableListOf<DdnsProvider>()
    private var hostActivity: ActivityHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_ddns, container, false)
        hostActivity = (activity as ActivityHost?)

        view.findViewById<MaterialToolbar>(R.id.fragment_dialog_save_profile_toolbar).apply {
            setNavigationOnClickListener {
                onNavigationClicked()
            }
            setOnMenuItemClickListener {
                onMenuItemClicked(it)
            }
        }

        view.findViewById<View>(R.id.button_save).setOnClickListener {
            onSaveClicked()
        }

        return view
    }

    private fun onNavigationClicked() {
        // Allowing state loss lets the dismiss go through even after the host's state has been
        // saved.
        dismissAllowingStateLoss()
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add) {
            // No provider is passed, so the add dialog starts with none selected. The child
            // fragment manager ties it to this dialog's lifecycle.
            DdnsAddDialog.create {
                onProfileAdded(it)
            }.show(childFragmentManager, DdnsAddDialog::class.java.name)
        }
        // Returns true for every item, so clicks on ids other than action_add are also reported as
        // handled.
        return true
    }

    private fun onProfileAdded(provider: DdnsProvider) {
    }

    private fun onSaveClicked() {
    }
}
