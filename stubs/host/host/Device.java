/*
 * Stand-in for the Android device that hosts the app (Robolectric is the host here): what a device
 * gives the app before it starts, and no more. Used by the start command (Launcher) and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import moc.choppertaro.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendServer;

public final class Device {

	private Device() {
	}

	/** Backend stand-in up, external storage mounted and the permissions the app asks for granted. */
	public static Application boot() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
		return app;
	}

	/** The Q.txt ("id,Q") that a signed-in user has in the app's storage folder. */
	public static void signIn(String id, String q) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.storage_path) + "Q.txt");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write((id + "," + q).getBytes("UTF-8"));
		}
	}
}
