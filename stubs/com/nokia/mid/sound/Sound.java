package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia phone's speaker, which no registry serves: it keeps the tune's
 * bytes or the tone as they are given and only counts the times a sound is played.
 */
public class Sound {

    public static int plays = 0;

    byte[] data;
    int type;
    int freq;
    long duration;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
    }

    /**
     * Nothing is played and loop is ignored, unlike Nokia's Sound, which plays the sound.
     */
    public void play(int loop) {
        plays++;
    }
}
