/*
 * Runs the program's screen as a JUnit test rather than checking anything. The screen class comes
 * from a system property; a name without a dot gets the package prefix. After the stub server
 * starts, both services are bound and the activity is built through resume. Started services run
 * and the main looper idles so posted work finishes. The title and every visible non-empty text
 * are printed, and the decor view is drawn into a bitmap and written as a PNG. Native graphics
 * mode makes that drawing produce real pixels.
 */
package com.fenviren.juzamma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program on Robolectric, the host: the launcher, or the screen that -Dscreen names.
 * Starts the stub server first, and runs the services the screen binds and starts, as the host
 * would. Prints the texts the screen shows and writes a PNG of it to -Dpng
 * (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer.start();
		String screen = System.getProperty("screen", "Launcher");
		// forName throws for an unknown class, and asSubclass throws ClassCastException for one
		// that is not an Activity.
		Class<? extends Activity> type = Class.forName(screen.contains(".") ? screen : "com.fenviren.juzamma." + screen).asSubclass(Activity.class);
		HostServices.bind(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
		HostServices.bind(AudioService.class, new Intent("com.fenviren.juzamma.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		HostServices.runStarted();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		printTexts(root);
		// The bitmap takes the laid-out size of the decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png);
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Walks depth-first in child order and prints only non-empty texts.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
