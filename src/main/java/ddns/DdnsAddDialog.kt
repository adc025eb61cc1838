/*
 * A dialog for choosing a DDNS provider type and showing that provider's form. A spinner lists the
 * available provider types. Picking one creates the matching provider and swaps its view into the
 * form container. Reset is delegated to the current provider, while cancel and save both dismiss
 * the dialog. create() stores the callback on the instance.
 */
package ddns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import app.ftp.server.ActivityHost
import ddns.provider.DdnsProvider
import ddns.provider.DdnsProviderType
import ddns.provider.GoogleDomainsProvider
import net.garnovan.android.ftpserver.tv.R

class DdnsAddDialog : DialogFragment() {

    companion object {

        /**
         * Assigns provider and callback directly on the new instance; the provider stays null
         * until a spinner selection creates one.
         */
        fun create(provider: DdnsProvider? = null, callback: (DdnsProvider) -> Unit): DdnsAddDialog {
            return DdnsAddDialog().also {
                it.provider = provider
                it.callback = callback
            }
        }
    }

    private var host: ActivityHost? = null
    private var provider: DdnsProvider? = null
    private var formLayout: ViewGroup? = null
    private var callback: (DdnsProvider) -> Unit = {}

    /**
     * Filled by setupProviderSpinner with only the types whose isAvailable() returns true, in enum
     * declaration order.
     */
    private val providers = mutableListOf<DdnsProviderType>()

    private fun setupProviderSpinner(view: View) {
        for (type in DdnsProviderType.values()) {
            if (type.isAvailable()) {
                providers.add(type)
            }
        }

        val spinner = view.findViewById<Spinner>(R.id.spinner_ddns_provider)
        val adapter = ProviderAdapter(host, providers)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The adapter may return null for a position; only a non-null type triggers a
                // selection.
                adapter.getItem(position)?.also {
                    onProviderTypeSelected(it)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spinner.adapter = adapter
    }

    /**
     * NONE leaves both the provider and the form untouched, so any previously shown form stays
     * visible.
     */
    private fun onProviderTypeSelected(type: DdnsProviderType) {
        when (type) {
            DdnsProviderType.GOOGLE_DOMAINS -> provider = GoogleDomainsProvider()
            DdnsProviderType.NONE -> {
            }
        }
        if (type != DdnsProviderType.NONE) {
            // Clears the old form first, so only the newly selected provider's view is shown.
            formLayout?.removeAllViews()
            provider?.also { provider ->
                provider.createView(requireContext())?.also { form ->
                    formLayout?.addView(form)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the dialog title while keeping the fragment's current theme.
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_ddns_add, container, false)
        // host is null when there is no activity; a non-null activity that is not an ActivityHost
        // throws a ClassCastException.
        host = (activity as ActivityHost?)
        formLayout = view.findViewById(R.id.ll_ddns_form)

        view.findViewById<View>(R.id.button_cancel).setOnClickListener {
            onCancelClicked()
        }
        view.findViewById<View>(R.id.button_reset).setOnClickListener {
            onResetClicked()
        }
        view.findViewById<View>(R.id.button_save).setOnClickListener {
            onSaveClicked()
        }

        // Runs after formLayout is assigned, because selection callbacks add the provider form
        // into it.
        setupProviderSpinner(view)

        return view
    }

    private fun onCancelClicked() {
        dismiss()
    }

    private fun onResetClicked() {
        // Does nothing when no provider has been selected yet.
        provider?.reset()
    }

    private fun onSaveClicked() {
        dismiss()
    }
}
