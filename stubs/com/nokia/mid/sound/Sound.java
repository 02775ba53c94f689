// Stand-in for the phone's own Nokia sound API, which no registry serves: it keeps the tone data,
// makes no noise, and tells its listener when it starts and stops.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private SoundListener listener;
    private boolean playing;

    public Sound(byte[] data, int format) {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        playing = true;
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_PLAYING);
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
