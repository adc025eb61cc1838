/*
 * A dialog that collects an SSID and two checkbox states and passes them to a callback. The
 * callback is set through newInstance or setCallback. Pressing OK with non-empty text dismisses
 * the dialog and then invokes the callback with the text and both checked states. Empty text
 * instead opens an error message dialog and leaves this one open. Cancel only dismisses.
 */
package app.torrilix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import base.BaseDialogFragment
import com.google.android.material.textfield.TextInputEditText
import net.garnovan.android.ftpserver.tv.R

class AddSsidDialog : BaseDialogFragment() {

    /**
     * Starts as NoOpCallback, so an OK press before setCallback dismisses the dialog and does
     * nothing else.
     */
    private var callback: (String, Boolean, Boolean) -> Unit = NoOpCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        logger.debug("onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.debug("onCreateView")
        val view = inflater.inflate(R.layout.fragment_dialog_wifi_detection_add_ssid, container, false)
        val editText = view.findViewById<TextInputEditText>(R.id.edit_text_add_ssid)
        val onConnectedCheckbox = view.findViewById<CheckBox>(R.id.checkbox_on_connected)
        val onDisconnectedCheckbox = view.findViewById<CheckBox>(R.id.checkbox_on_disconnected)
        view.apply {
            findViewById<View>(R.id.button_cancel).setOnClickListener(this@AddSsidDialog::onCancel)
            // The OK listener captures the three views found above, so it reads their state at
            // click time.
            findViewById<View>(R.id.button_ok).setOnClickListener { onOkClicked(editText, onConnectedCheckbox, onDisconnectedCheckbox) }
        }
        return view
    }

    private fun onCancel(@Suppress("UNUSED_PARAMETER") view: View) {
        dismiss()
    }

    private fun onOkClicked(
        editText: TextInputEditText,
        onConnectedCheckbox: CheckBox,
        onDisconnectedCheckbox: CheckBox
    ) {
        val s = editText.text?.toString()
        when {
            // Null and empty text are rejected here, but whitespace-only text is accepted.
            s.isNullOrEmpty() -> createMessageDialog(R.string.error, R.string.msg_error_ssid_empty, null)
            else -> {
                // The dialog is dismissed before the callback runs.
                dismiss()
                callback(s, onConnectedCheckbox.isChecked, onDisconnectedCheckbox.isChecked)
            }
        }
    }

    fun setCallback(onAdded: (String, Boolean, Boolean) -> Unit) {
        callback = onAdded
    }

    companion object {
        fun newInstance(onAdded: (String, Boolean, Boolean) -> Unit) =
            AddSsidDialog().apply { setCallback(onAdded) }
    }
}
