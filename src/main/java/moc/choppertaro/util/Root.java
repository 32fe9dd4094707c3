/*
 * Runs two separate device checks from build properties and fixed file paths: isDeviceRooted and
 * checkNox each return true on the first sign that matches and log which one it was. Nothing is
 * cached, so each call looks at the file system again.
 */
package moc.choppertaro.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * 端末チェック（Root化、Noxアプリプレイヤー）
 */
public class Root {
	private static final String TAG = "Root";

	// su が置かれる場所
	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
	};

	// Noxアプリプレイヤーが持つファイル
	private static final String[] NOX_FILES = {
		"/system/bin/nox-prop", "/system/lib/libnoxspeedup.so", "/system/lib/libnoxd.so"
	};

	/**
	 * テスト用の鍵でビルドされているか、su がある場合に true
	 */
	public boolean isDeviceRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			Logger.d(TAG, "test-keys");
			return true;
		}
		return existsAny(SU_PATHS);
	}

	/**
	 * Noxのファイルがあるか、端末情報に nox とある場合に true
	 */
	public boolean checkNox(Context context) {
		if (existsAny(NOX_FILES)) {
			return true;
		}
		// The four build fields are joined and lower-cased, so the substring nox in any case and
		// in any of them matches.
		String build = (Build.BOARD + " " + Build.PRODUCT + " " + Build.HARDWARE + " " + Build.MODEL).toLowerCase();
		return build.contains("nox");
	}

	private boolean existsAny(String[] paths) {
		for (String path : paths) {
			// exists is true for a file or a directory at the path.
			if (new File(path).exists()) {
				Logger.d(TAG, path);
				return true;
			}
		}
		return false;
	}
}
