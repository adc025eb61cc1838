/*
 * Inflates a dynamic DNS settings form and keeps its hostname, username and password fields so
 * reset can clear them. Before createView runs, the fields are null and reset does nothing.
 */
package ddns.provider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import net.garnovan.android.ftpserver.tv.R

/**
 * Google Domains dynamic DNS: the form asks for the hostname and the generated user and password.
 */
class GoogleDomainsProvider : DdnsProvider() {

    /**
     * Each createView call points these at the newest form, so reset clears only that one.
     */
    private var hostnameText: EditText? = null
    private var usernameText: EditText? = null
    private var passwordText: EditText? = null

    override fun createView(context: Context): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.ddns_form_google_domains, null)
        hostnameText = view.findViewById(R.id.edit_text_ddns_hostname)
        usernameText = view.findViewById(R.id.edit_text_ddns_username)
        passwordText = view.findViewById(R.id.edit_text_ddns_password)
        return view
    }

    override fun reset() {
        hostnameText?.setText("")
        usernameText?.setText("")
        passwordText?.setText("")
    }
}
