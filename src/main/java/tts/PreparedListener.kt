package tts

import android.media.MediaPlayer

/**
 * The beep player's listener. MediaPlayer.create hands back a player that is already prepared,
 * so there is nothing left to do here.
 */
class PreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {}
}
