package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class StreamingModeActivityTest {

	@Test
	public void connectsAndSystemMenuEndsGame() {
		long m = mark();
		ActivityController<StreamingModeActivity> c = connect();
		List<String> lines = since(m);
		assertTrue(lines.toString(), lines.contains("gcclient: setServerAddress 127.0.0.1 5000"));
		assertTrue(lines.contains("gcclient: setSecurityToken tok-1"));

		c.get().findViewById(R.id.system_menu).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		long m2 = mark();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("gcclient: sendInput 65535 1", "gcclient: sendInput 65535 0"), since(m2));
		end(c);
	}
}
