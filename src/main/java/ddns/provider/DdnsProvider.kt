package ddns.provider

import android.content.Context
import android.view.View

/**
 * A dynamic DNS provider with its own settings form.
 */
abstract class DdnsProvider {

    /**
     * Builds the provider's settings form.
     */
    abstract fun createView(context: Context): View?

    /**
     * Clears the values entered in the form.
     */
    abstract fun reset()
}
