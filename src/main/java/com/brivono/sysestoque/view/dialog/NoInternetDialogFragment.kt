/*
 * Offers a shortcut to the system Wi-Fi settings screen. onCreateView inflates dialog_no_internet
 * and wires button_config to this fragment; onClick opens ACTION_WIFI_SETTINGS and then dismisses
 * the dialog.
 */
package com.brivono.sysestoque.view.dialog

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.brivono.sysestoque.R

class NoInternetDialogFragment : BaseDialogFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_no_internet, container, false)

        val btn = v.findViewById<Button>(R.id.button_config)
        btn.setOnClickListener(this)

        return v
    }

    /**
     * There is no view check: every click routed here opens settings, and only button_config is
     * wired to this listener.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "DialogNoInternet"

        val tag: String
            get() = TAG
    }
}
