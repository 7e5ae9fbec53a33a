/*
 * A callback taking three Ints that ignores them and has no effect.
 */
package com.vallador.player.ui

internal val refreshFullXmltvNoOp: (Int, Int, Int) -> Unit = { _, _, _ -> }
