/*
 * Starts TtsActivity with two standard TTS engine actions and reads the result it sets. The data
 * check passes and lists every voice with its language and country groups when voice files exist,
 * and fails with an empty list once the data folder is empty. The sample text action returns a
 * fixed English sentence.
 */
package eltetra.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	/**
	 * Only create is run, since the result is expected to be set there.
	 */
	private static ShadowActivity run(String action) {
		return shadowOf(Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get());
	}

	@Test
	public void voiceDataCheckPassesWithTheVoicesAndFailsWithNone() throws Exception {
		TtsServiceTest.voiceFolder(temporary, "eng-USA-anna", "eng-USA-tom2", "deu-DEU-hans");
		ShadowActivity passed = run(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, passed.getResultCode());
		// Besides the three voices and their groups, the list holds eng-USA-tom, derived from
		// tom2.
		assertEquals(Arrays.asList("deu", "deu-DEU", "deu-DEU-hans", "eng", "eng-USA", "eng-USA-anna", "eng-USA-tom",
				"eng-USA-tom2"), passed.getResultIntent().getStringArrayListExtra("availableVoices"));

		// A new empty folder replaces the data folder preference, so the next run sees no voices.
		TtsServiceTest.voiceFolder(temporary);
		ShadowActivity failed = run(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, failed.getResultCode());
		assertTrue(failed.getResultIntent().getStringArrayListExtra("availableVoices").isEmpty());
	}

	@Test
	public void sampleTextIsReturned() {
		ShadowActivity activity = run(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
		assertEquals("This is an example of speech synthesis.",
				activity.getResultIntent().getStringExtra("sampleText"));
	}
}
