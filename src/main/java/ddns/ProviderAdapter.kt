/*
 * Spinner adapter that lists dynamic DNS provider types. The framework's spinner layouts build the
 * rows, and showName replaces each row's text with a string resource chosen by the provider type.
 * Both the closed spinner view and the drop-down rows go through that one mapping.
 */
package ddns

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ddns.provider.DdnsProviderType
import net.garnovan.android.ftpserver.tv.R

/**
 * Spinner adapter for the dynamic DNS provider types; each row shows the provider's name.
 */
class ProviderAdapter(context: Context?, providers: List<DdnsProviderType>) :
    ArrayAdapter<DdnsProviderType>(context!!, android.R.layout.simple_spinner_item, providers) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * The closed spinner view gets the same text as the drop-down rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(position, super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(position, super.getDropDownView(position, convertView, parent))

    private fun showName(position: Int, view: View): View {
        // Only GOOGLE_DOMAINS has a name of its own; every other type, and a null item, shows the
        // "none" string.
        val nameId = when (getItem(position)) {
            DdnsProviderType.GOOGLE_DOMAINS -> R.string.ddns_provider_google_domains
            else -> R.string.ddns_provider_none
        }
        (view as TextView).setText(nameId)
        return view
    }
}
