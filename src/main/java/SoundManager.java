/*
 * Singleton that builds three tone sounds from byte arrays in its constructor and plays them by
 * index: 0 is clip_Start, 1 is clip_Bonus and 2 is clip_End. play stops the sound it last started
 * if that sound is still playing, then starts the requested one and records it in currSound for
 * stop. release stops and frees the sounds and clears the singleton, so the next getInstance
 * builds them again.
 */
import com.nokia.mid.sound.Sound;

public class SoundManager {

	//end	
	byte[] clip_End = { 2, 74, 58, 64, 4, 0, 27, 40, -62, 116, 49, 67, 52, 53, 67,
			116, 57, 69, 18, -94, 76, -48, -91, 0, 0 };

	//spare
	byte[] clip_Spare = { 2, 74, 58, 64, 4, 0, 25, 24, -125, 76, 73, 56, 21, -127, -120,
			26, -126, -119, -64, -84, 13, 32, 0 };
	
	//start	
	byte[] clip_Start = { 2, 74, 58, 64, 4, 0, 119, 16, 86, -124, 32, 86, -123, 104,
			86, -120, 57, 66, 16, 57, 67, -108, 57, 68, -107, -95, 8, 21, -95,
			90, 21, -94, 14, 80, -124, 14, 80, -27, 14, 81, 36, 104, 66, 4, 104,
			70, -124, 104, 78, -124, 32, 78, -124, -24, 78, -123, 104, 66, 5,
			104, -125, -108, 73, 58, 21, -95, 8, 21, -94, 14, 81, 36, -24, 86,
			-124, 32, 86, -120, 57, 68, -109, -95, 90, 21, -95, 90, 0, 0 };
	
	//bonus
	byte[] clip_Bonus = { 2, 74, 58, 64, 4, 0, 33, 28, 69, -124, -40, 81, -122, 24,
			89, 4, 88, 77, -123, 16, 77, -124, 88, -125, 104, 73, 52, 17, 8, 0 };

	private static SoundManager instance = null;

	private static final int SOUND_COUNT = 3;

	private Sound currSound = null;

	private Sound[] sounds = new Sound[SOUND_COUNT];

	/**
	 * Stops any playing sound and releases the sounds before dropping the references.
	 */
	public static void release() {
		if (instance != null) {
			if (instance.currSound != null
					&& instance.currSound.getState() == Sound.SOUND_PLAYING) {
				instance.currSound.stop();
			}
			for (int i = 0; i < SOUND_COUNT; i++) {
				if (instance.sounds[i] != null) {
					instance.sounds[i].release();
				}
			}
			instance.currSound = null;
			instance.clip_End = null;
			instance.clip_Start = null;
			instance.clip_Bonus = null;
		}

		instance = null;
	}

	/**
	 * The first call, and the first call after release, constructs and initialises all three
	 * sounds.
	 */
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	private SoundManager() {
		try {
			sounds[0] = new Sound(clip_Start, Sound.FORMAT_TONE);
			sounds[0].init(clip_Start, Sound.FORMAT_TONE);

			sounds[1] = new Sound(clip_Bonus, Sound.FORMAT_TONE);
			sounds[1].init(clip_Bonus, Sound.FORMAT_TONE);

			sounds[2] = new Sound(clip_End, Sound.FORMAT_TONE);
			sounds[2].init(clip_End, Sound.FORMAT_TONE);

		} catch (Exception ex) {
			// A failure is only printed. Any sound not yet created by then stays null in the
			// sounds array.
			ex.printStackTrace();
		}
	}

	public synchronized void play(int sound, int loop) {
		// All sounds are muted while MainCanvas.soundOn is false.
		if (!MainCanvas.soundOn) {
			return;
		}

		// Indexes 3 and above are ignored, matching the three slots filled by the constructor.
		if (sound >= SOUND_COUNT) {
			return;
		}

		// Stopping the previous sound first means that, among the sounds this class starts, only
		// the one in currSound is playing.
		if (currSound != null && currSound.getState() == Sound.SOUND_PLAYING) {
			currSound.stop();
		}
		currSound = sounds[sound];
		sounds[sound].play(loop);
	}

	public void stop() {
		if (currSound != null && currSound.getState() == Sound.SOUND_PLAYING) {
			currSound.stop();
		}
	}

}
