/*
 * Static helpers for an Android client. They read a text file from external storage, download a
 * URL to a local file, and call one HTTPS gateway whose JSON reply carries a boolean "result".
 * Most public methods fill a parameter map and pass it to getAPIResult. That method returns null
 * on any network, status or parse failure, so each caller treats null or a missing "result" as
 * false. deleteChatHistory first remaps IDs in the local "chatlog" table from a gateway reply,
 * then deletes local rows, thumbnails and a preference entry, and only then asks the gateway to
 * delete the server copy.
 */
package moc.choppertaro;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moc.choppertaro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility
{
	private static String Tag = "Utility";
	/**
	 * Returned by getProperty in place of file contents when the file can't be opened or read.
	 */
	public static String CODE_ERROR = "ERROR";
	/**
	 * Number of extra attempts addReviewPoint may make; with 2 the loop allows at most three
	 * gateway calls (retryCnt 0, 1, 2).
	 */
	protected static int RETRY_COUNT_ADD_REVIEW_POINT = 2;
	
	/**
	 * Reads the file at the external storage root plus filepath as UTF-8; since the two are simply
	 * concatenated, filepath needs a leading separator. Lines are joined with nothing between
	 * them, so the line breaks are dropped.
	 */
	public static String getProperty(String filepath)
	{
		File externalPath = Environment.getExternalStorageDirectory();
		File file = new File(externalPath.getAbsolutePath() + filepath);
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try
		{
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			String s;
			while ((s = br.readLine()) != null)
			{
				sb.append(s);
			}
			br.close();
			isr.close();
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			Logger.d(Tag, "FileNotFoundException");
			return CODE_ERROR;
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.d(Tag, "UnsupportedEncodingException");
			return CODE_ERROR;
		}
		catch (IOException e)
		{
			Logger.d(Tag, "IOException");
			return CODE_ERROR;
		}

		return sb.toString();
	}
	
	/**
	 * Copies the body at uri into tmpFilePath, truncating any existing file, and returns true only
	 * after the full copy is flushed; I/O errors from opening or reading propagate to the caller
	 * instead of producing false.
	 */
	public static boolean FileDownload(String uri, String tmpFilePath, Boolean isServerFileCheck) throws IOException
	{
		boolean downloaded = false;

		InputStream imageIs = null;
		OutputStream imageOs = null;

		URL imageUrl = new URL(uri);

		// The optional pre-check opens a separate connection only to read the status code; a 404,
		// or a 302 (redirects are not followed), returns false before any file is touched.
		if (isServerFileCheck)
		{
			Boolean isExistServerFile = true;
			// setFollowRedirects is a static setting, so it stays off for every HttpURLConnection
			// created later in the process, including the openStream call below.
			HttpURLConnection.setFollowRedirects(false);

			HttpURLConnection con = (HttpURLConnection) imageUrl.openConnection();
			if (con.getResponseCode() == 404 || con.getResponseCode() == 302)
			{
				isExistServerFile = false;
			}
			con.disconnect();

			if (!isExistServerFile)
			{
				return downloaded;
			}
		}

		imageIs = imageUrl.openStream();
		imageOs = new FileOutputStream(tmpFilePath, false);
		try
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = imageIs.read(buf)) > 0)
				imageOs.write(buf, 0, len);
			imageOs.flush();
			downloaded = true;
		} 
		finally
		{
			// Closing both streams in finally runs even when the copy fails partway; the partial
			// file is left on disk.
			imageIs.close();
			imageOs.close();
		}
		return downloaded;
	}
	/**
	 * Sends a GET to the app_gateway.php path on the host named by R.string.domain, with every map
	 * entry as a query parameter, and parses the body as a JSON object. It returns null when the
	 * connection fails, the status is not 200, or the body is not a JSON object.
	 */
	public static JSONObject getAPIResult(Context context, HashMap<String, String> param)
	{
		String uri = null;
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https");
		uriBuilder.authority(context.getString(R.string.domain));
		uriBuilder.path("/app_gateway.php");
		for (Map.Entry<String, String> item : param.entrySet())
		{
			// Uri.Builder encodes each key and value, so callers pass raw, unencoded values.
			uriBuilder.appendQueryParameter(item.getKey(), item.getValue());
		}
		uri = uriBuilder.toString();
		JSONObject rootObject = null;
		String json = null;
		int status = 0;
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
			{
				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				while (true)
				{
					int length = inputStream.read(buff);
					if (length == -1)
						break;
					if (length > 0)
						responseArray.write(buff, 0, length);
				}
				// The bytes are decoded with the platform default charset, which is UTF-8 on
				// Android.
				json = new String(responseArray.toByteArray());
			}
			else
			{
				// A non-200 status becomes an exception only so the empty catch below moves
				// straight to parsing with json still null.
				throw new Exception();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		try
		{
			// When json is still null the constructor fails and the NullPointerException catch
			// leaves rootObject null; malformed text ends the same way through JSONException.
			rootObject = new JSONObject(json);
		}
		catch (JSONException e)
		{
		}
		catch (NullPointerException e)
		{
		}
		return rootObject;
	}
	/**
	 * Asks the gateway to block TargetUserID (sent as "uid") for UserID with the Q value. It
	 * returns the reply's "result" flag, or false when the call fails or the flag is missing or
	 * can't be read as a boolean.
	 */
	public static boolean blockUser(Context context, String Q, String UserID, String TargetUserID)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "blocked");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("uid", TargetUserID);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Same request shape and false-on-failure rule as blockUser, with mode "unblocked".
	 */
	public static boolean unBlockUser(Context context, String Q, String UserID, String TargetUserID)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "unblocked");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("uid", TargetUserID);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Same pattern as blockUser with mode "addfriend".
	 */
	public static boolean addFriend(Context context, String Q, String UserID, String TargetUserID)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "addfriend");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("uid", TargetUserID);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Same pattern as blockUser with mode "removefriend".
	 */
	public static boolean removeFriend(Context context, String Q, String UserID, String TargetUserID)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "removefriend");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("uid", TargetUserID);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}
	
	/**
	 * Unlike the block and friend calls, the target goes in "tid" and the calling page name in
	 * "page".
	 */
	public static boolean reportDangerUser(Context context, String Q, String UserID, String TargetUserID, String PageName)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "reportdanger");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("tid", TargetUserID);
		param.put("page", PageName);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Repeats the call only while the reply has result false and retry true. A null reply, a true
	 * result, a false result with retry false, or a missing key ends the loop and returns the last
	 * result read.
	 */
	public static boolean addReviewPoint(Context context, String Q, String UserID, String ReviewAlertID)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		boolean result = false;
		int retryCnt = 0;
		while(RETRY_COUNT_ADD_REVIEW_POINT >= retryCnt) {
			// The same map is refilled on each pass; put replaces the earlier values, so every
			// attempt sends identical parameters.
			param.put("filename", "api_gateway");
			param.put("mode", "addReviewPoint");
			param.put("Q", Q);
			param.put("id", UserID);
			param.put("ReviewAlertID", ReviewAlertID);
			JSONObject json = null;
			json = Utility.getAPIResult(context, param);
			if (json == null)
				break;
			try
			{
				result = json.getBoolean("result");
				if(!result) {
					if(json.getBoolean("retry")) {
						retryCnt++;
						continue;
					}
				}
				break;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				break;
			}
		}
		return result;
	}
	
 	/**
 	 * Matches cls by fully qualified class name against the running services the ActivityManager
 	 * reports; Integer.MAX_VALUE asks for the whole list rather than a capped number.
 	 */
 	public static boolean isServiceRunning(Context c, Class<?> cls)
	{
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

		if (null != services)
		{
			for (ActivityManager.RunningServiceInfo info : services)
			{
				Logger.d(Tag, "service: " + info.service.getClassName() + " : " + info.started);

				if (cls.getName().equals(info.service.getClassName()))
				{
					Logger.d(Tag, "running");
					return true;
				}
			}
		}

		return false;
	}
	/**
	 * Steps run in a fixed order: fetch ID changes, remap local rows, delete local rows and
	 * thumbnail files, clear the preference entry, then request the server delete. The returned
	 * value reflects only that last call.
	 */
	public static boolean deleteChatHistory(Context context, String Q, String UserID, String TargetUserID)
	{
		File externalPath = Environment.getExternalStorageDirectory();
		String thumbnailDirPath = externalPath.getAbsolutePath() + context.getString(R.string.storage_thumbnail_path);
		SQLiteDatabase mDB = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
		HashMap<String, String> ChangeChatStateParam = new HashMap<String, String>();
		
		ChangeChatStateParam.put("filename", "api_gateway");
		ChangeChatStateParam.put("mode", "GetChangeChatState");
		ChangeChatStateParam.put("Q", Q);
		ChangeChatStateParam.put("id", UserID);
		ChangeChatStateParam.put("FreeUserID", TargetUserID);
		// A null reply or one without "data" falls through to an empty array, so the remap loop is
		// skipped and deletion uses the TargetUserID passed in.
		JSONObject ChangeChatStateJson = Utility.getAPIResult(context, ChangeChatStateParam);
		JSONArray data = null;
		try {
			data = ChangeChatStateJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
			data = new JSONArray();
		} catch (NullPointerException e) {
			data = new JSONArray();
		}
		
		// Remap local chat log entries from the old user IDs to the new one before deleting
		for (int i = 0; i < data.length(); ++i) {
			JSONObject jsonRslt;
			ContentValues values = new ContentValues();
			try {
				jsonRslt = data.getJSONObject(i);
				
				String sBeforeUserID = jsonRslt.getString("BeforeUserID");
				String sAfterUserID = jsonRslt.getString("AfterUserID");
				String sTargetUserID = jsonRslt.getString("TargetUserID");
				
				// BeforeUserID is a comma-separated list of old IDs. With BeforeUserID "5,7" and
				// TargetUserID "9", the placeholders become "?,?" and the arguments
				// ["5","7","9","0"]. These fill the IN list, the single-ID comparison and Del, in
				// that order.
				String[] aBeforeUserID = sBeforeUserID.split(",");
				String sWhereParams = sBeforeUserID + "," + sTargetUserID + "," + "0";
				String[] aWhereParam = sWhereParams.split(",");
				values.put("TargetUserID", sAfterUserID);
				
				String sForUserID = "";
				for (int x = 0; x < aBeforeUserID.length; x++) { 
					sForUserID = sForUserID + ",?";
				}
				// substring(1) drops the leading comma added by the loop; splitting even an empty
				// string yields one element, so there is always a comma to drop.
				sForUserID = sForUserID.substring(1);
				String sParam = "(TargetUserID IN(" + sForUserID + ") AND UserID =?) AND Del=?";
				// Rows whose TargetUserID is an old ID and whose UserID is the entry's
				// TargetUserID get TargetUserID set to AfterUserID; the second update below swaps
				// the roles of the two columns. Only rows with Del = 0 change.
				mDB.update("chatlog", values, sParam, aWhereParam);
				
				ContentValues userIdValues = new ContentValues();
				userIdValues.put("UserID", sAfterUserID);
				String sChangeParam = "(UserID IN(" + sForUserID + ") AND TargetUserID =?) AND Del=?";
				mDB.update("chatlog", userIdValues, sChangeParam, aWhereParam);
				
				// If any undeleted row now pairs AfterUserID with the caller's UserID, the local
				// TargetUserID becomes AfterUserID (every returned row holds that value), so the
				// deletion below targets the remapped ID.
				Cursor afterUserCursor = mDB.query(
						"chatlog",
						new String[] { "TargetUserID" },
						"((TargetUserID=? AND UserID=?)) AND Del=?",
						new String[] { sAfterUserID, UserID, "0" }, 
						null, null,
						"Status DESC, Date ASC, DeviceChatID ASC");
				
				for (boolean isEof = afterUserCursor.moveToFirst(); isEof; isEof = afterUserCursor.moveToNext())
				{
					TargetUserID = afterUserCursor.getString(0);
				}
				afterUserCursor.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		List<String> thumbnailList = new ArrayList<String>();
		// Thumbnail names are gathered before the rows are deleted, because afterwards nothing
		// records which files belonged to this partner; rows match in either column regardless of
		// Del.
		Cursor c = mDB.query("chatlog", new String[]
		{ "ThumbnailFileName" }, "(TargetUserID=? OR UserID=?)", new String[]
		{ TargetUserID, TargetUserID }, null, null, "");
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext())
		{
			if (!"".equals(c.getString(0)))
				thumbnailList.add(c.getString(0));
		}
		c.close();
		mDB.delete("chatlog", "TargetUserID=? OR UserID=?", new String[]{TargetUserID,TargetUserID});
		mDB.close();
		for (int i = 0, n = thumbnailList.size(); i < n; i++)
		{
			try
			{
				File deleteFile = new File(thumbnailDirPath + "/" + thumbnailList.get(i));
				// The canonical-path check stops a stored name such as "../x" from reaching a file
				// outside the thumbnail directory; a failure on one file is ignored so the rest
				// are still tried.
				if (isInsideDirectory(new File(thumbnailDirPath), deleteFile) && deleteFile.exists())
				{
					deleteFile.delete();
				}
			}
			catch (Exception e)
			{}
		}
		// The entry is keyed by the partner ID, so it is removed using the possibly remapped
		// TargetUserID.
		SharedPreferences pref_GCMReceive = context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref_GCMReceive.edit();
		editor.remove(TargetUserID);
		editor.apply();
		
		// The server delete is sent after local data is already gone, so a false result here does
		// not restore anything locally.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "api_gateway");
		param.put("mode", "deletechathistory");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("tid", TargetUserID);
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links. The appended
	 * separator stops a sibling such as /data/thumbs2/a.jpg from matching the base /data/thumbs.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Turns a query-style Referrer into gateway parameters: "src=ad&x" adds src=ad and x with an
	 * empty value, and "a=b=c" keeps only "b". Referrer entries are put after the fixed ones, so a
	 * key such as "id" replaces the value set above.
	 */
	public static boolean RegistAdvAffiliate(Context context, String Q, String UserID, String Referrer)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("filename", "regist_affiliate");
		param.put("Q", Q);
		param.put("id", UserID);
		param.put("Referrer", "1");
		String[] Referrers = Referrer.split("&");
		for (String s : Referrers) {
			String[] splitted = s.split("=");
			param.put(splitted[0], splitted.length > 1 ? splitted[1] : "");
		}
		boolean result = false;
		JSONObject json = null;
		json = Utility.getAPIResult(context, param);
		if (json != null)
		{
			try
			{
				result = json.getBoolean("result");
			}
			catch (JSONException e)
			{
			}
		}
		return result;
	}
}
