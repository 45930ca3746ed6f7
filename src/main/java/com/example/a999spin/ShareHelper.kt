/*
 * Hands content to other apps: openExternal opens a URI in whichever app handles it, and share
 * sends plain text through the system chooser.
 */
package com.example.a999spin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object ShareHelper {
    fun openExternal(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // No app handles it: the WebView stays as it is.
        }
    }

    fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // A null title leaves the chooser's heading to the system.
        context.startActivity(Intent.createChooser(send, null))
    }
}
