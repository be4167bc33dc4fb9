package tts

import android.speech.tts.TextToSpeech
import com.solnerix.wordmasterpro.MenuActivity

/**
 * Marks the speech engine as ready once it reports SUCCESS; every speech call checks that flag.
 */
class TtsInitListener : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) MenuActivity.ttsReady = true
    }
}
