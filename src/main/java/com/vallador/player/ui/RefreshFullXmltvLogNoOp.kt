/*
 * A String callback that discards its message and does nothing.
 */
package com.vallador.player.ui

internal val refreshFullXmltvLogNoOp: (String) -> Unit = {}
