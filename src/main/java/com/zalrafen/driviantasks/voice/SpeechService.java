package com.zalrafen.driviantasks.voice;

import java.io.ByteArrayOutputStream;

/**
 * Speech recognition fed by {@link VoiceRecorder}. Nothing in the app creates one yet: only the
 * members the screens call exist. It collects the audio of one utterance between
 * {@link #startRecognizing} and {@link #finishRecognizing}.
 */
public class SpeechService {

    private ByteArrayOutputStream audio;
    private int sampleRate;

    /**
     * Starts a new utterance recorded at {@code sampleRate} Hz.
     */
    public void startRecognizing(int sampleRate) {
        this.sampleRate = sampleRate;
        this.audio = new ByteArrayOutputStream();
    }

    /**
     * Adds {@code size} bytes of {@code data} to the utterance started last.
     */
    public void recognize(byte[] data, int size) {
        if (audio != null) {
            audio.write(data, 0, size);
        }
    }

    /**
     * Ends the utterance.
     */
    public void finishRecognizing() {
        audio = null;
    }
}
