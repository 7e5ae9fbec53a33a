/*
 * Percent-encodes one timeshift path segment with Uri.encode, leaving colons unescaped.
 */
package com.vallador.player.ui.player

import android.net.Uri

internal object TimeshiftPathEncoder : (String) -> CharSequence {
    override fun invoke(segment: String) = Uri.encode(segment, ":")
}
