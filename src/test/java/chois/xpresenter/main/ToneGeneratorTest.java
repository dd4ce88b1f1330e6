/*
 * Plays the laser tone from ToneGenerator into a shadowed AudioTrack that records each buffer
 * written, then checks the buffer's shape. The buffer holds 14336 shorts in pairs whose two
 * samples are always opposite extremes, making a 7 kHz square wave. More buffers are written only
 * when onPeriodicNotification fires while the laser is on. For the model set in the second test,
 * the high sample drops to 0x3FFF. The static list of writes is cleared before each test.
 */
package chois.xpresenter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import chois.xpresenter.Dongle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

/** The 7 kHz square wave streamed through AudioTrack while the laser is on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneGeneratorTest.RecordingAudioTrack.class)
public class ToneGeneratorTest {

	/** Robolectric's AudioTrack, also keeping what is written to it as 16-bit samples. */
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static because Robolectric creates the shadow itself; synchronized because play polls it
		 * while the writes may come from another thread.
		 */
		static final List<short[]> writes = Collections.synchronizedList(new ArrayList<short[]>());

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Copies only the range written and reports every sample as written.
			writes.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	private AudioManager audio;

	@Before
	public void setUp() {
		RecordingAudioTrack.writes.clear();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	private short[] play(ToneGenerator tone) {
		tone.setLaser(true);
		// Polls up to 200 times at 10 ms, two seconds in all, because the first buffer arrives
		// asynchronously; exactly one write is expected by then.
		for (int i = 0; i < 200 && RecordingAudioTrack.writes.isEmpty(); i++)
			Dongle.sleep(10);
		assertEquals(1, RecordingAudioTrack.writes.size());
		return RecordingAudioTrack.writes.get(0);
	}

	@Test
	public void streamsSquareWaveWhileOn() {
		ToneGenerator tone = new ToneGenerator(audio);
		short[] wave = play(tone);
		// 14336 shorts make 7168 stereo frames.
		assertEquals(14336, wave.length);
		// The first frame is silent; from index 2 on, each frame's first sample is a full extreme
		// and its second sample is the opposite one.
		assertEquals(0, wave[0]);
		int highs = 0;
		for (int i = 2; i < wave.length; i += 2) {
			assertTrue(wave[i] == Short.MAX_VALUE || wave[i] == Short.MIN_VALUE);
			assertEquals(wave[i] == Short.MAX_VALUE ? Short.MIN_VALUE : Short.MAX_VALUE, wave[i + 1]);
			if (wave[i] == Short.MAX_VALUE)
				highs++;
		}
		// 7 kHz at 44.1 kHz: about half the frames high, the sign changing every three or four frames.
		assertTrue(Math.abs(highs - wave.length / 4) < 200);
		// Frame 1 is high and frame 4 is low, so the wave starts high and has flipped by frame 4.
		assertTrue(wave[2] == Short.MAX_VALUE && wave[8] == Short.MIN_VALUE);

		// A periodic notification with the laser on writes one more buffer, while after
		// setLaser(false) it writes none.
		tone.onPeriodicNotification(null);
		assertEquals(2, RecordingAudioTrack.writes.size());
		tone.setLaser(false);
		tone.onPeriodicNotification(null);
		assertEquals(2, RecordingAudioTrack.writes.size());
	}

	@Test
	public void namedModelGetsLowerAmplitude() {
		// Only the model string changes.
		ShadowBuild.setModel("SM-N9005");
		short[] wave = play(new ToneGenerator(audio));
		// On this model the high sample is 0x3FFF, half of Short.MAX_VALUE, while the low sample
		// stays Short.MIN_VALUE.
		assertEquals(0x3FFF, wave[2]);
		assertEquals(Short.MIN_VALUE, wave[3]);
	}
}
