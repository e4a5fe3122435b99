/*
 * Turns messages and errors into toast text: ordinary text is localized, but backend ApiException
 * messages are tagged with a marker prefix so they skip localization. toToastDisplayText strips
 * that tag or calls localized() right before showLocalizedToast displays the text.
 */
package com.velsano.toothbrush.ui.common

import android.content.Context
import android.widget.Toast
import com.velsano.toothbrush.data.network.ApiException
import com.velsano.toothbrush.i18n.localized

fun showLocalizedToast(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
    // Null, empty or whitespace-only messages show no toast at all.
    if (message.isNullOrBlank()) return
    Toast.makeText(context, message.toToastDisplayText(), duration).show()
}

@JvmName("showLocalizedToastOn")
fun Context.showLocalizedToast(message: String?, duration: Int = Toast.LENGTH_SHORT) =
    showLocalizedToast(this, message, duration)

fun Throwable.toastMessage(fallback: String): String = when {
    // Only backend ApiException messages get the prefix; any other non-blank message stays bare
    // and is localized when shown.
    this is ApiException && isBackendMessage && !message.isNullOrBlank() -> rawToastMessage(message)
    !message.isNullOrBlank() -> message!!
    else -> fallback
}

@JvmName("toastMessageOf")
fun toastMessage(error: Throwable, fallback: String): String = error.toastMessage(fallback)

// Marks a message that is shown as-is instead of being localized.
private const val RawToastPrefix = "__RAW_TOAST_MESSAGE__:"

private fun rawToastMessage(message: String): String = RawToastPrefix + message

fun String.toToastDisplayText(): String =
    if (startsWith(RawToastPrefix)) removePrefix(RawToastPrefix) else localized()
