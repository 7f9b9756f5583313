/*
 * Feeds the audio recorder a made-up tone. It checks that the disco switch shows the disco screen
 * and sends the light the effect start and a colour command, and that closing it sends the stop
 * and releases the recorder. The tone source is installed before the home screen creates its
 * recorder. The recorder it serves is kept so its state can be checked at the end.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.CONTROL;
import static com.drasanex.common.models.enums.BLEServiceType.EFFECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.media.AudioRecord;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DiscoTest extends LightFixture {

	/** A colour command of the disco: random R,G,B and a brightness from 50 to 89. */
	private static final String DISCO_COLOUR = "\\d+,\\d+,\\d+,[5-8]\\d,+";

	@Test
	public void theDiscoSwitchPlaysLoudSoundOnTheLightUntilClosed() throws Exception {
		// a loud 1.1 kHz tone: 50 periods in each block of 360 samples, which lasts 45 ms
		final AudioRecord[] recorder = new AudioRecord[1];
		final ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// The sleep paces reads like a microphone. An interrupt ends the read with 0
					// samples instead of an exception.
					Thread.sleep(45);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// Sample i is 1000·cos(2π·50·i/360). i restarts at 0 on every call, so each
					// block starts at the same phase and is whole periods only when size is 360.
					data[offset + i] = (short) (1000 * Math.cos(2 * Math.PI * 50 * i / 360));
				}
				return size;
			}
		};
		// Called for each recorder created. The one-element array lets the lambda hand the
		// recorder out to the test.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder[0] = record;
			return tone;
		});
		BluetoothGatt gatt = checkDesk();
		home.showScene(null);
		home.findViewById(R.id.disco_switch).performClick();
		LightFixture.idle(600);
		assertTrue(home.isDiscoScreenVisible());
		// EFFECT gets "TH" when the disco starts and "TS" when it closes.
		assertEquals("TH", LightFixture.written(gatt, EFFECT, "TH"));
		assertTrue(LightFixture.written(gatt, CONTROL, DISCO_COLOUR).matches(DISCO_COLOUR));

		home.findViewById(R.id.disco_btn_close).performClick();
		LightFixture.idle(0);
		assertFalse(home.isDiscoScreenVisible());
		assertEquals("TS", LightFixture.written(gatt, EFFECT, "TS"));
		// the recorder is released once its task ends
		LightFixture.await(() -> recorder[0].getState() == AudioRecord.STATE_UNINITIALIZED);
	}
}
