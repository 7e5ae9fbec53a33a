/*
 * A callback taking three Ints that ignores them and does nothing.
 */
package com.vallador.player.ui

internal val loadCachedEpgNoOp: (Int, Int, Int) -> Unit = { _, _, _ -> }
