// Scratch-only stand-ins (never in /work/main) for screens that do not compile yet.
package com.vallador.player.ui.epg
class EpgFragment : androidx.fragment.app.Fragment()
