/*
 * Loads a target user's profile image in the background and shows it in an ImageView.
 * doInBackground first decodes a cached file under the external storage directory. If that file is
 * missing, decoding runs out of memory, or a forced download was requested, it asks the gateway
 * for the image's remote path, downloads it to the same cache path and decodes it. onPostExecute
 * shows the bitmap only if the view still carries the tag captured in the constructor, so a reused
 * view never shows an image meant for an earlier request.
 */
package moc.choppertaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import moc.choppertaro.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class getProfImgTask extends AsyncTask<String, Integer, Bitmap> {

	private Context mContext;

	private String		Tag		= "getProfImgTask";
	private String		mQ;
	private String		mUserID;
	private String		mTargetUserID;
	/**
	 * Tag read from the view at construction and compared with the view's current tag before the
	 * bitmap is shown.
	 */
	private String		mTag;                        // image memory tag
	private ImageView	mImg;                       // target image
	Handler				mHandler	= new Handler();
	private Boolean		mForcedDL;                  // 強制的にネットワーク上のファイルを参照するかどうか

	public getProfImgTask(ImageView image, Context context, String Q, String UserID, String TargetUserID,
			boolean forcedDL)
	{
		mContext = context;
		mQ = Q;
		mUserID = UserID;
		mTargetUserID = TargetUserID;
		try
		{
			// A view without a tag makes getTag() return null and toString() throw; the exception
			// is swallowed, leaving mTag null, which makes onPostExecute skip the display.
			mTag = image.getTag().toString();
		}
		catch (NullPointerException e)
		{}
		mImg = image;
		mForcedDL = forcedDL;
	}

	@Override
	protected Bitmap doInBackground(String... prms) {
		boolean StoredCache;
		String targetFilePath;
		Bitmap outBitMap = null;
		File externalPath = Environment.getExternalStorageDirectory();
		String storageDirPath = externalPath.getAbsolutePath() + mContext.getString(R.string.storage_path);
		targetFilePath = storageDirPath + "profimg"
				+ mTargetUserID;
		// mTargetUserID is concatenated into the path, so an ID such as "../x" could point outside
		// the storage directory; such paths yield null without touching disk or network.
		if (!isInsideDir(new File(storageDirPath), new File(targetFilePath)))
		{
			Logger.d(Tag, "invalid target path");
			return null;
		}
		StoredCache = true;
		try
		{
			outBitMap = chatAdater.decodeAndClose(new FileInputStream(new File(targetFilePath)));
		}
		catch (FileNotFoundException e)
		{
			StoredCache = false;
			Logger.d(Tag, "start setProfFile");
		}
		catch (OutOfMemoryError e)
		{
			StoredCache = false;
			Logger.d(Tag, "OutOfMemoryError");
		}
		// When the cached decode succeeded but mForcedDL is set, the cached bitmap stays in
		// outBitMap and is returned if the download below fails.
		if (StoredCache == false || mForcedDL)
		{
			// ネットワーク上のファイルを読み込み
			// 一時ファイルURLの取得
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("https");
			uriBuilder.authority(mContext.getString(R.string.domain));
			uriBuilder.path("/app_gateway.php");
			uriBuilder.appendQueryParameter("filename", "api_gateway");
			uriBuilder.appendQueryParameter("mode", "getProfPath");
			uriBuilder.appendQueryParameter("targetId", mTargetUserID);
			uriBuilder.appendQueryParameter("Q", mQ);
			uriBuilder.appendQueryParameter("id", mUserID);

			String uri = uriBuilder.toString();

			String response = null;

			HttpURLConnection urlConnection = null;
			try
			{
				URL url = new URL(uri);
				urlConnection = (HttpURLConnection) url.openConnection();

				// タイムアウトに対する設定
				urlConnection.setRequestMethod("GET");
				// Both connecting and reading are limited to 5000 ms.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);

				// 接続
				urlConnection.connect();

				// ステータスコードの確認(OKではなかったら例外へ)
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// A non-200 status jumps to the empty catch, leaving response null, which the
					// JSON step below then has to handle.
					throw new Exception();
				}

				// レスポンスの取得
				BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				while (true)
				{
					int n = is.read(buff);
					if (n == -1)
					{
						break;
					}
					if (n > 0)
					{
						baos.write(buff, 0, n);
					}
				}
				// The body is decoded with the platform default charset.
				response = new String(baos.toByteArray());
			}
			catch (Exception e2)
			{

			}
			finally
			{
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}

			String ImgPath = "";
			try
			{
				Logger.d(Tag, response);
				JSONObject rootObject = new JSONObject(response);
				JSONObject bodyObject = rootObject.getJSONObject("data");
				// Requesting one's own image reads "myPath" from the "data" object; any other
				// target reads "targetPath".
				if (mTargetUserID.equals(mUserID))
				{
					ImgPath = bodyObject.getString("myPath");
				}
				else
				{
					ImgPath = bodyObject.getString("targetPath");
				}
			}
			catch (JSONException e)
			{
				Logger.d(Tag, "JSONObject" + e.getMessage());
			}
			catch (NullPointerException e)
			{
				Logger.d(Tag, "JSONObject" + e.getMessage());
			}
			try
			{
				// Any parse failure above leaves ImgPath at its initial value. The file is decoded
				// again only when the download reports success.
				if (Utility.FileDownload(ImgPath, targetFilePath, false))
				{
					Logger.d(Tag, "Downloaded");
					outBitMap = chatAdater.decodeAndClose(new FileInputStream(new File(targetFilePath)));
				}
			}
			catch (IOException e3)
			{
				Logger.d(Tag, " " + ImgPath + " faild:" + e3.getMessage());
				e3.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{

			}
		}
		return outBitMap;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops "/data/app" from matching "/data/apple". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try
		{
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		Logger.d(Tag, "onPostExecute" + result);
		// 画像を表示
		if (mTag != null && mTag.equals(mImg.getTag()) && result != null)
		{
			// The bitmap is applied in a Runnable posted to mHandler, which is bound to the looper
			// of the thread that built the task.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImg.setImageBitmap(result);
						}
					});
				}
			}).start();

		}
	}
}
