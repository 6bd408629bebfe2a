package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.tb.kan4.app.TransitionDispatcher;
import jp.co.tb.kan4.cts.R;
import stubs.SessionServer;

/**
 * Starts the app under Robolectric the way the launcher does, with the startup parameters given as
 * -Dtoken, -DhhId, -DstartGameName and -DstartScreenId, and prints the screen it reaches. Run it with
 * mvn test -Dtest=StartExample -Dtoken=abc -DhhId=ABCDEFGHIJKL (the default test run skips it). The
 * native stand-in's lines (gcclient: ...) show what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private static final String[] PARAMETERS = {
			TransitionDispatcher.TOKEN, TransitionDispatcher.HOUSE_HOLD_ID,
			TransitionDispatcher.START_GAME_NAME, TransitionDispatcher.START_SCREEN_ID
	};

	@Test
	public void start() throws Exception {
		SessionServer server = SessionServer.start(RuntimeEnvironment.getApplication().getString(R.string.session_start_url));
		try {
			Intent launch = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
			for (String name : PARAMETERS) {
				if (System.getProperty(name) != null) {
					launch.putExtra(name, System.getProperty(name));
				}
			}
			Activity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
			settleScreen(startup);
			Intent next = shadowOf(startup).getNextStartedActivity();
			if (next == null) {
				print(startup);
				return;
			}
			StreamingModeActivity streaming = Robolectric.buildActivity(StreamingModeActivity.class, next).setup().get();
			settleScreen(streaming);
			print(streaming);
			if (!streaming.isFinishing()) {
				streaming.onStopLocalSocketReceiverThread();
			}
		} finally {
			server.stop();
		}
	}

	/** Waits up to 3 seconds for the screen to leave its progress dialog. */
	private static void settleScreen(Activity activity) throws InterruptedException {
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing() && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		Thread.sleep(600);
		idle();
	}

	private static void print(Activity activity) {
		System.out.println("screen reached: " + activity.getClass().getSimpleName());
		TextView title = activity.findViewById(R.id.title_bar_label_text);
		if (title != null) {
			System.out.println("title bar: " + title.getText());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
		}
	}
}
