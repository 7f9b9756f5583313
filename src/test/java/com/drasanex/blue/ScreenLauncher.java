package com.drasanex.blue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts one activity of the app under Robolectric, outside the test phase, and writes a PNG of
 * its window. Arguments: the activity class, the PNG path, then the services the activity binds
 * (each is created and handed to its bindService).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	private static final String ARGS = "screenlauncher.args";

	public static void main(String[] args) {
		// The sandbox loads its own copy of this class, so the arguments travel as a property.
		System.setProperty(ARGS, String.join("\n", args));
		Result result = new JUnitCore().run(ScreenLauncher.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Robolectric's threads would keep the JVM alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String[] args = System.getProperty(ARGS).split("\n");
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 2; i < args.length; i++) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(args[i]);
			Service service = Robolectric.setupService(type);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
					service.onBind(new Intent(app, type)));
		}
		Activity activity = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(args[0])).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream(args[1])) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + args[1]);
	}
}
