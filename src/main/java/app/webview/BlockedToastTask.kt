/*
 * Shows a short toast for a blocked bridge call: type 0 reports a disallowed calling page, and any
 * other value a rejected download URL.
 */
package app.webview

import android.widget.Toast

import com.tuqr.store.MainActivity

class BlockedToastTask(
        private val activity: MainActivity,
        private val messageType: Int
) : Runnable {
    override fun run() {
        when (messageType) {
            0 -> // Operación no permitida
            Toast.makeText(
                    activity.applicationContext,
                    "Operación no permitida",
                    Toast.LENGTH_SHORT
                )
                .show()
            else -> // URL no permitida
            Toast.makeText(activity.applicationContext, "URL no permitida", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
