/*
 * Brings images from the camera or gallery into a storage folder on external storage, shrinks them
 * to JPEG, uploads them as multipart POSTs, and keeps thumbnails in a separate thumbnail folder.
 * The camera path takes two calls: launchCamera creates the target file and records its path in
 * private preferences, and saveImageFromCameraIntent later reads and clears that record, so it
 * belongs after the camera returns. Gallery copies and downloaded thumbnails both go through
 * saveStream into new uniquely named files. Both uploads use getJpegBytes, which decodes through
 * decodeScaledBitmap, and postMultipart, which returns the parsed JSON or null. Deleting files and
 * resolving thumbnail names are limited to the two folders by a canonical-path check.
 */
package moc.choppertaro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import moc.choppertaro.R;

import org.json.JSONObject;

/**
 * 画像の撮影・選択、アップロード、サムネイル保存
 */
public class ImageCommon {
	private static final String TAG = "ImageCommon";

	// ギャラリー画像取得の結果コード
	private static final String RESULT_OK = "0";
	private static final String RESULT_NO_URI = "1001";
	private static final String RESULT_NO_DATA = "1002";
	private static final String RESULT_EXCEPTION = "1003";
	private static final String RESULT_NO_FILE = "1004";

	/**
	 * Private preferences file that holds only the pending camera path under the key below.
	 */
	private static final String PREF_NAME = "ImageCommon";
	private static final String PREF_CAMERA_FILE = "CameraFilePath";
	/**
	 * Filename sent in the upfile part; the bytes are always the re-encoded JPEG, whatever the
	 * source file was called.
	 */
	private static final String UPLOAD_FILE_NAME = "upload.jpg";
	/**
	 * JPEG quality on the 0 to 100 scale, used for both uploads and saved thumbnails.
	 */
	private static final int JPEG_QUALITY = 90;
	/**
	 * Connect and read timeout in milliseconds, 30 seconds, for uploads and thumbnail downloads
	 * alike.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Used for the content resolver, string resources and preferences for as long as this object
	 * lives.
	 */
	private Context mContext;

	// プロフ画像の公開状態（1：公開）
	public int mOpenProfImage = 0;

	public ImageCommon(Context context) {
		mContext = context;
	}

	/**
	 * カメラ起動用Intent（撮影画像は保存フォルダのファイルに出力）
	 */
	public Intent launchCamera() {
		// The intent is returned even when creating the file fails below; it then has no
		// EXTRA_OUTPUT and no new path is recorded, so a later saveImageFromCameraIntent returns
		// an empty string.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File dir = getStorageDir();
			// The result of mkdirs is ignored; if the folder still does not exist, createTempFile
			// throws IOException and the catch below applies.
			dir.mkdirs();
			// createTempFile picks a name that did not exist yet, so repeated captures do not
			// overwrite each other.
			File file = File.createTempFile("camera", ".jpg", dir);
			// Activityが再生成されても読めるよう保存しておく
			getPreferences().edit().putString(PREF_CAMERA_FILE, file.getAbsolutePath()).apply();
			// The camera writes the photo straight to this file, which is why the result is read
			// from the recorded path and not from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			Logger.d(TAG, "launchCamera:" + file.getAbsolutePath());
		} catch (IOException e) {
			Logger.d(TAG, "launchCamera IOException");
		}
		return intent;
	}

	/**
	 * カメラで撮影した画像のパスを返す（失敗時は""）
	 */
	public String saveImageFromCameraIntent() {
		// The path is read and then removed at once, so a capture is returned at most once and a
		// second call gives an empty string.
		String path = getPreferences().getString(PREF_CAMERA_FILE, "");
		getPreferences().edit().remove(PREF_CAMERA_FILE).apply();
		if ("".equals(path)) {
			return "";
		}
		File file = new File(path);
		// A missing or zero-byte file means the capture wrote nothing; the empty file made by
		// launchCamera is deleted so it does not pile up in the folder.
		if (!file.isFile() || file.length() == 0) {
			Logger.d(TAG, "no camera image:" + path);
			file.delete();
			return "";
		}
		return path;
	}

	/**
	 * ギャラリーで選択された画像を読める場所にコピーしてパスを返す
	 *
	 * @return {結果コード, パス}（0：成功、1001：URIなし、1002：データなし、1003：例外、1004：ファイルなし）
	 */
	public String[] getImagePathFromGalleryIntent(Intent data) {
		// A null intent is checked first and reported as 1002, before the missing URI case, 1001.
		if (data == null) {
			return new String[] { RESULT_NO_DATA, "" };
		}
		Uri uri = data.getData();
		if (uri == null) {
			return new String[] { RESULT_NO_URI, "" };
		}
		InputStream is = null;
		// Copying through the content resolver turns whatever URI the gallery returned into a
		// plain file under the storage folder, so later steps can use File paths.
		try {
			is = mContext.getContentResolver().openInputStream(uri);
			if (is == null) {
				return new String[] { RESULT_NO_FILE, "" };
			}
			// saveStream deletes an empty copy and returns null, which is reported as 1004, the
			// same as a file that could not be opened.
			File file = saveStream(is, getStorageDir(), "gallery");
			if (file == null) {
				return new String[] { RESULT_NO_FILE, "" };
			}
			Logger.d(TAG, "gallery image:" + file.getAbsolutePath());
			return new String[] { RESULT_OK, file.getAbsolutePath() };
		} catch (FileNotFoundException e) {
			// This catch sits before the general one so an unopenable URI gives 1004; other IO
			// errors from saveStream fall to the general catch and give 1003.
			Logger.d(TAG, "gallery FileNotFoundException");
			return new String[] { RESULT_NO_FILE, "" };
		} catch (Exception e) {
			Logger.d(TAG, "gallery Exception:" + e);
			return new String[] { RESULT_EXCEPTION, "" };
		} finally {
			// Runs on every return path, including the early ones; closeQuietly accepts the null
			// left when opening failed.
			closeQuietly(is);
		}
	}

	/**
	 * プロフ画像・年齢認証画像のアップロード
	 *
	 * @return 0：成功、正：サイズ上限(KB)超過、負：失敗
	 */
	public int uploadImageFile(String path, String url, int width, String userId, String userQ, String mode) {
		// Reset first so a failed upload never leaves the previous call's value; read
		// mOpenProfImage only after this method returns 0.
		mOpenProfImage = 0;
		// width is the maximum width, 0 sends the image at its decoded size, and height is not
		// limited.
		byte[] jpeg = getJpegBytes(path, width);
		if (jpeg == null) {
			return -1;
		}
		// LinkedHashMap keeps the form parts in insertion order: id, Q, mode.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("id", userId);
		params.put("Q", userQ);
		// A null mode is sent as an empty field, so the mode part is always present.
		params.put("mode", mode == null ? "" : mode);
		JSONObject json = postMultipart(url, params, jpeg);
		if (json == null) {
			return -1;
		}
		// optString gives an empty string when result is missing, which falls through to -1.
		String result = json.optString("result");
		if ("OK".equals(result)) {
			mOpenProfImage = json.optInt("OpenProfImage", 0);
			return 0;
		} else if ("SizeOver".equals(result)) {
			int maxSize = json.optInt("MaxSize", 0);
			// Example: result SizeOver with MaxSize 500 returns 500 as the limit in KB; a missing
			// or zero MaxSize returns -1 so it cannot be read as success.
			return maxSize > 0 ? maxSize : -1;
		}
		return -1;
	}

	/**
	 * チャット画像（アルバム）のアップロード
	 *
	 * @return サーバのアルバムID（失敗時は0以下）
	 */
	public int uploadAlbumImageFile(String path, String url, int width, String userId) {
		Logger.d(TAG, "uploadAlbumImageFile userId:" + userId);
		byte[] jpeg = getJpegBytes(path, width);
		if (jpeg == null) {
			return -1;
		}
		// Unlike uploadImageFile no form fields are sent, only the upfile part; userId appears
		// only in the log line above.
		JSONObject json = postMultipart(url, new LinkedHashMap<String, String>(), jpeg);
		if (json == null || !"OK".equals(json.optString("result"))) {
			return -1;
		}
		// OK without AlbumID gives -1; an AlbumID of 0 is also returned as is and counts as
		// failure under the documented rule.
		return json.optInt("AlbumID", -1);
	}

	/**
	 * 端末の画像を縮小してサムネイルフォルダに保存する
	 *
	 * @return 保存したファイル名（失敗時は""）
	 */
	public String saveThumbnailFromDevice(String path, int maxWidth, int maxHeight) {
		// Both bounds apply, and 0 for either removes that limit.
		Bitmap bitmap = decodeScaledBitmap(path, maxWidth, maxHeight);
		if (bitmap == null) {
			return "";
		}
		File file = null;
		OutputStream os = null;
		try {
			File dir = getThumbnailDir();
			dir.mkdirs();
			// Callers keep only this generated name; getThumbnailFilePath turns it back into a
			// full path.
			file = File.createTempFile("thumb", ".jpg", dir);
			os = new FileOutputStream(file);
			// On a failed compress the stream is closed first so the file can be deleted, and set
			// to null so the finally block skips it.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
				os.close();
				os = null;
				file.delete();
				return "";
			}
			Logger.d(TAG, "saveThumbnailFromDevice:" + file.getName());
			return file.getName();
		} catch (IOException e) {
			Logger.d(TAG, "saveThumbnailFromDevice IOException");
			// file is still null when createTempFile itself threw, which deleteQuietly allows for.
			deleteQuietly(file);
			return "";
		} finally {
			closeQuietly(os);
			// The bitmap is recycled on every path because only the file name leaves this method.
			bitmap.recycle();
		}
	}

	/**
	 * サーバのサムネイル画像をサムネイルフォルダにダウンロードする
	 *
	 * @return 保存したファイル名（失敗時は""）
	 */
	public String getThumbnailFileFromServer(String serverPath) {
		if (serverPath == null || "".equals(serverPath)) {
			return "";
		}
		String url = serverPath.startsWith("http") ? serverPath
				: "http://" + mContext.getString(R.string.domain) + serverPath;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 returns an empty string and nothing is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.d(TAG, "thumbnail download status:" + connection.getResponseCode());
				return "";
			}
			is = connection.getInputStream();
			// Same folder and prefix as saveThumbnailFromDevice, so both kinds of thumbnail are
			// resolved by getThumbnailFilePath.
			File file = saveStream(is, getThumbnailDir(), "thumb");
			if (file == null) {
				return "";
			}
			Logger.d(TAG, "getThumbnailFileFromServer:" + file.getName());
			return file.getName();
		} catch (IOException e) {
			Logger.d(TAG, "getThumbnailFileFromServer IOException:" + e);
			return "";
		} finally {
			closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * サムネイルのファイル名からフルパスを返す（フォルダ外・名前なしは""）
	 */
	public String getThumbnailFilePath(String name) {
		if (name == null || "".equals(name)) {
			return "";
		}
		File dir = getThumbnailDir();
		// The name is resolved against the folder and then checked by canonical path, so a name
		// like ../x that leads out of the folder gives an empty string.
		File file = new File(dir, name);
		if (!isInsideDirectory(dir, file)) {
			Logger.d(TAG, "invalid thumbnail name:" + name);
			return "";
		}
		return file.getAbsolutePath();
	}

	/**
	 * 保存フォルダ内のファイルを削除する
	 */
	public boolean deleteFile(String path) {
		if (path == null || "".equals(path)) {
			return false;
		}
		File file = new File(path);
		// Only regular files are deleted; a directory or a missing path returns false.
		if (!file.isFile()) {
			return false;
		}
		// The file must resolve to a place under the storage folder or the thumbnail folder;
		// anything else is left alone.
		if (!isInsideDirectory(getStorageDir(), file) && !isInsideDirectory(getThumbnailDir(), file)) {
			Logger.d(TAG, "not in storage:" + path);
			return false;
		}
		// Returns File.delete's own result, so false also covers a delete the file system refused.
		return file.delete();
	}

	/**
	 * Rebuilt on every call from the external storage root and a string resource; the resource is
	 * appended as text with no separator added.
	 */
	private File getStorageDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ mContext.getString(R.string.storage_path));
	}

	private File getThumbnailDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ mContext.getString(R.string.storage_thumbnail_path));
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 画像を読み込み、maxWidth×maxHeightに収まるよう縮小する（0は制限なし）
	 */
	private Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
		if (path == null || !new File(path).isFile()) {
			Logger.d(TAG, "no image file:" + path);
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the header to get outWidth and outHeight without
			// allocating pixels; sizes of 0 or less mean the file could not be decoded as an
			// image.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Logger.d(TAG, "not an image:" + path);
				return null;
			}
			// メモリ節約のため、必要な大きさを下回らない範囲で間引いて読み込む
			int sample = 1;
			// Doubles the sample while the image halved once more still meets every given bound;
			// the first condition stops the loop from running forever when both bounds are 0.
			// Example: 4000x3000 with maxWidth 640 and no height limit gives 2000, then 1000, then
			// 500 which is below 640, so sample stays 4 and about 1000x750 is decoded.
			while ((maxWidth > 0 || maxHeight > 0)
					&& (maxWidth <= 0 || options.outWidth / (sample * 2) >= maxWidth)
					&& (maxHeight <= 0 || options.outHeight / (sample * 2) >= maxHeight)) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			// Exact scaling follows: width first, then the width-scaled height is checked and, if
			// still too tall, the smaller height ratio replaces it so both bounds hold. Continuing
			// the example, 1000x750 with maxWidth 640 gives scale 0.64 and 640x480.
			float scale = 1f;
			if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
				scale = (float) maxWidth / bitmap.getWidth();
			}
			if (maxHeight > 0 && bitmap.getHeight() * scale > maxHeight) {
				scale = (float) maxHeight / bitmap.getHeight();
			}
			if (scale < 1f) {
				// Math.max keeps each side at least 1 pixel for very thin images.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
						Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				// createScaledBitmap can hand back the same object, so the source is recycled only
				// when a new bitmap was made.
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			Logger.d(TAG, "OutOfMemoryError");
			return null;
		}
	}

	/**
	 * アップロード用のJPEGデータ（widthが0以外ならその幅まで縮小）
	 */
	private byte[] getJpegBytes(String path, int width) {
		// Height is passed as 0 so only width is limited; a width of 0 means no scaling at all.
		Bitmap bitmap = decodeScaledBitmap(path, width, 0);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
		// Recycled before returning, whether or not compression worked.
		bitmap.recycle();
		return compressed ? bos.toByteArray() : null;
	}

	/**
	 * multipart/form-dataでPOSTし、JSONの応答を返す（失敗時はnull）
	 */
	private JSONObject postMultipart(String url, Map<String, String> params, byte[] jpeg) {
		String boundary = "----ImageCommon" + System.currentTimeMillis();
		String crlf = "\r\n";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// The whole body is built in memory first so its exact length is known for
			// setFixedLengthStreamingMode, which has to be set before getOutputStream below.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> item : params.entrySet()) {
				// Each field part is a boundary line, a Content-Disposition header with the name,
				// a blank line, then the value and CRLF, written as UTF-8.
				body.write(("--" + boundary + crlf
						+ "Content-Disposition: form-data; name=\"" + item.getKey() + "\"" + crlf + crlf
						+ item.getValue() + crlf).getBytes("UTF-8"));
			}
			body.write(("--" + boundary + crlf
					+ "Content-Disposition: form-data; name=\"upfile\"; filename=\"" + UPLOAD_FILE_NAME + "\"" + crlf
					+ "Content-Type: image/jpeg" + crlf + crlf).getBytes("UTF-8"));
			body.write(jpeg);
			// The CRLF ends the JPEG part, and the boundary with a trailing -- closes the body.
			body.write((crlf + "--" + boundary + "--" + crlf).getBytes("UTF-8"));
			connection.setFixedLengthStreamingMode(body.size());

			OutputStream os = connection.getOutputStream();
			body.writeTo(os);
			os.close();

			// Only 200 is accepted; the body of any other status is not read.
			int status = connection.getResponseCode();
			Logger.d(TAG, "upload status:" + status);
			if (status != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			copy(is, response);
			is.close();
			String text = response.toString("UTF-8");
			Logger.d(TAG, "upload response:" + text);
			// A body that is not JSON throws JSONException, which the catch below turns into null.
			return new JSONObject(text);
		} catch (Exception e) {
			Logger.d(TAG, "upload Exception:" + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// is を dir 内の新しいファイル（prefix*.jpg）に保存する。空なら消して null、失敗時も消して例外
	private static File saveStream(InputStream is, File dir, String prefix) throws IOException {
		dir.mkdirs();
		File file = File.createTempFile(prefix, ".jpg", dir);
		OutputStream os = new FileOutputStream(file);
		try {
			// close is inside the try so an error while closing also removes the partial file
			// before the exception is passed on.
			copy(is, os);
			os.close();
		} catch (IOException e) {
			closeQuietly(os);
			file.delete();
			throw e;
		}
		// An empty stream leaves a zero-byte file, which is deleted and reported as null rather
		// than as an exception.
		if (file.length() == 0) {
			file.delete();
			return null;
		}
		return file;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// Reads until read reports no more bytes; the loop flushes but does not close, and each
		// caller closes both streams itself.
		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		}
		os.flush();
	}

	/**
	 * Swallows close errors so a failing close in a finally block does not replace the real result
	 * or exception.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private static void deleteQuietly(File file) {
		if (file != null) {
			file.delete();
		}
	}

	// Utility.isInsideDirectory と同じ判定
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// Canonical paths resolve .. and symbolic links before comparing; the separator added
			// to the base keeps a sibling like /a/thumbs2 from counting as inside /a/thumbs, and
			// the folder itself does not count as inside. An IOException while resolving gives
			// false.
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
