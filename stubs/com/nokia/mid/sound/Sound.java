package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, which is not served here. The speaker is a device: this stand-in
 * plays nothing and only keeps whether it was started and not yet stopped.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	/**
	 * Only records the playing state; Nokia's Sound also sounds the tone.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
