package com.vallador.player.ui.catchup
class CatchupFragment : androidx.fragment.app.Fragment()
class CatchupEpgFragment : androidx.fragment.app.Fragment() {
    companion object { fun newInstance(streamId: Int, channelName: String, icon: String, archiveDays: Int = 0) = CatchupEpgFragment() }
}
