/*
 * Completes text-to-speech setup for the activity. On success it records readiness, sets a Persian
 * (Iran) locale and speaks any text that was queued while the engine was not ready. On failure it
 * drops the queued text and reports a fixed voice error.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;

import com.bririlix.minierp.MainActivity;

import java.util.Locale;

public final class TextToSpeechInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TextToSpeechInitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onInit(int status) {
        boolean ready = status == TextToSpeech.SUCCESS;
        MainActivity mainActivity = this.activity;
        mainActivity.ttsReady = ready;
        if (ready) {
            TextToSpeech textToSpeech = mainActivity.textToSpeech;
            // The locale is set only if the activity holds an engine instance.
            if (textToSpeech != null) {
                textToSpeech.setLanguage(new Locale("fa", "IR"));
            }
            String pending = mainActivity.pendingSpeech;
            if (pending != null) {
                // Cleared before speaking, so the queued text is spoken once.
                mainActivity.pendingSpeech = null;
                mainActivity.speakText(pending);
                return;
            }
            return;
        }
        mainActivity.pendingSpeech = null;
        mainActivity.dispatchVoiceError("\u0645\u0648\u062a\u0648\u0631 \u062e\u0648\u0627\u0646\u062f\u0646 \u067e\u0627\u0633\u062e \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a.");
    }
}
