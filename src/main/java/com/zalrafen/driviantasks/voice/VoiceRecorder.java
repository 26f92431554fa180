package com.zalrafen.driviantasks.voice;

/**
 * Records the voice for {@link SpeechService}. Nothing in the app creates one yet: only the
 * members the screens call exist.
 */
public class VoiceRecorder {

    /**
     * The sample rate, in Hz, this recorder records at.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Receives the recorded voice.
     */
    public abstract static class Callback {

        /**
         * Called when the recorder starts hearing a voice.
         */
        public void onVoiceStart() {
        }

        /**
         * Called with each piece of recorded voice: {@code size} bytes of {@code data}.
         */
        public void onVoice(byte[] data, int size) {
        }

        /**
         * Called when the recorder stops hearing the voice.
         */
        public void onVoiceEnd() {
        }
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }
}
