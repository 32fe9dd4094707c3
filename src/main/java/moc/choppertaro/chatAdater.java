/*
 * Binds chat log rows from a cursor into list rows that show either a text bubble or an image
 * thumbnail, aligned right for the local user and left for the other party. setChatInfo stores the
 * two users' IDs and names and loads their profile images from external storage. newView inflates
 * a row and keeps its child views in a ViewHolder. bindView resets that holder with init, then
 * fills it from the cursor's current row. Thumbnails load off the UI thread through ImageGetTask,
 * which shares a static path-keyed ImageCache, and a static list of device chat IDs marks which
 * own messages show a caution icon.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import classes.chat.chatScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import moc.choppertaro.util.Logger;

/**
 * As a CursorAdapter, newView runs only when no recycled row is available, but bindView runs for
 * every row shown, so anything a row can carry over from a previous message has to be reset in
 * ViewHolder.init.
 */
public class chatAdater extends CursorAdapter {
	private static final String TAG = "chatAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Same cursor that is handed to the superclass; getCount and bindView read from this field
	 * directly rather than from the cursor arguments they receive.
	 */
	private Cursor mCursor;
	private chatScrollView mChatListView;
	private String mUserID;
	private String mUserName;
	private String mTargetUserID;
	private String mTargetUserName;
	private String mQ;
	private Bitmap mMyProfImg = null;
	private Bitmap mTargetProfImg = null;
	/**
	 * Static, so it is shared by every adapter instance and by the static add and remove methods;
	 * each constructor call replaces it with a new empty list, dropping any IDs added before.
	 */
	private static ArrayList<Integer> mUnsendDeviceIDs;
	private SharedPreferences mPreference;
	/**
	 * External storage root; profile images and thumbnails are resolved against it using path
	 * fragments from string resources.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	/**
	 * Created when the adapter is constructed, so runnables posted to it run on that thread's
	 * looper; ImageGetTask uses it to apply loaded thumbnails to views.
	 */
	private Handler mUpdateHander = new Handler();
	/**
	 * Width cap in pixels for thumbnails, set by setChatInfo and 0 until then.
	 */
	private int mMaxThumbnailWidth = 0;

	public chatAdater(Context ctx, Cursor c, boolean autoRequery) {
		super(ctx, c, autoRequery);
		mInflater = LayoutInflater.from(ctx);
		mContext = ctx;
		mCursor = c;
		mUnsendDeviceIDs = new ArrayList<Integer>();
	}

	/**
	 * Call this before any row binds, because bindView and ViewHolder.init read mPreference and
	 * mUserID. An image whose file is missing stays null, and bindView then requests it per row.
	 */
	public void setChatInfo(String UserID, String UserQ, String UserName, String TargetUserID, String TargetUserName, chatScrollView chatListView, int maxThumbnailWidth) {

		mUserID = UserID;
		mQ = UserQ;
		mUserName = UserName;
		mTargetUserID = TargetUserID;
		mTargetUserName = TargetUserName;

		mChatListView = chatListView;
		mMaxThumbnailWidth = maxThumbnailWidth;

		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Each profile image path is the storage root, the storage_path resource and "profimg"
		// followed by a user ID, so there is one file per user.
		String MyFilePath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "profimg" + mUserID;
		String TargetFilePath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "profimg" + mTargetUserID;

		// The two loads are independent: a missing target file leaves mTargetProfImg null but the
		// own image is still attempted.
		try {
			File targetFile = new File(TargetFilePath);
			mTargetProfImg = decodeAndClose(new FileInputStream(targetFile));
		} catch (FileNotFoundException e) {
			Logger.d(TAG, "error get profImage FileNotFoundException");
		}
		try {
			File MyFile = new File(MyFilePath);
			mMyProfImg = decodeAndClose(new FileInputStream(MyFile));

		} catch (FileNotFoundException e) {
			Logger.d(TAG, "error get profImage FileNotFoundException");
		}
	}

	/** Decodes the stream and closes it. */
	static Bitmap decodeAndClose(InputStream is) {
		// BitmapFactory returns null when the data cannot be decoded, so callers get null for
		// unreadable files as well; the finally closes the stream in both cases and ignores close
		// errors.
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	public void clear() {
		// Empties the static cache shared by all adapters, so every thumbnail is decoded again
		// from disk on its next bind.
		ImageCache.clearCache();
	}

	public void stop() {

	}

	public static void addUnsendIDs(int addUnsendID) {
		// 重複チェックの為、未送信IDをリストへ移し変える
		if (mUnsendDeviceIDs != null) {
			if (mUnsendDeviceIDs.indexOf(addUnsendID) == -1) {
				mUnsendDeviceIDs.add(addUnsendID);
			}
		}
	}

	public static void removeUnsendIDs(int removeUnsendID) {
		// remove receives the int index found by indexOf, so it removes by position rather than by
		// value; since add keeps IDs unique, one call removes the ID entirely.
		if (mUnsendDeviceIDs.indexOf(removeUnsendID) != -1) {
			mUnsendDeviceIDs.remove(mUnsendDeviceIDs.indexOf(removeUnsendID));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor curosor) {

		// Columns are read by position, so the query behind mCursor must select, in this order,
		// sender user ID, device chat ID, server chat ID, date, status, message, album ID and
		// thumbnail file name.
		String iUserID = mCursor.getString(0);
		String iDeviceChatID = mCursor.getString(1);
		String iServerChatID = mCursor.getString(2);
		String iDate = mCursor.getString(3);
		String iStatus = mCursor.getString(4);
		String iMsg = mCursor.getString(5);
		String iAlbumID = mCursor.getString(6);
		String iThumbnailFileName = mCursor.getString(7);
		mCursor.getString(8);

		// The holder was attached in newView; init has to run first because a recycled row still
		// holds the previous message's layout params, listeners, tags and dimming animation.
		ViewHolder holder = (ViewHolder) view.getTag();

		// holder viewの初期化を行う
		holder.init();

		// Puts the device chat ID on three nested layouts, with "Inner" and "Msg" prefixes keeping
		// the three tag values distinct.
		holder.viewBlockLinear.setTag(iDeviceChatID);
		holder.viewInnerLinear.setTag("Inner" + iDeviceChatID);
		holder.viewMessageLinear.setTag("Msg" + iDeviceChatID);

		// AlbumでもThumbnailでもない場合、文字チャット
		if ("0".equals(iAlbumID) && "".equals(iThumbnailFileName)) {

			holder.viewMessage.setVisibility(View.VISIBLE);
			holder.viewMessage.setText(iMsg);

			// MessageLinear
			LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 自分の文はサイズを指定する
			if (iUserID.equals(mUserID)) {
				// Own messages are indented on the left by the same preference that sizes the
				// profile image, default 50.
				temp.setMargins(mPreference.getInt("ImgSize_Chat_Width", 50), 5, 5, 10);
			} else {
				temp.setMargins(5, 5, 5, 10);
			}

			holder.viewMessage.setLayoutParams(temp);

			// 9patch描画
			try {
				Bitmap bmp;

				// MyかTargetかでBaloonを変更する
				if (iUserID.equals(mUserID)) {
					bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.msgbaloon_my);
				} else {
					bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.msgbaloon_target);
				}

				// The Rect sets the text padding inside the bubble, 18 pixels left and right and 5
				// top and bottom; if building the nine-patch throws a NullPointerException, only a
				// log line is written and the message has no background.
				NinePatchDrawable baloon = new NinePatchDrawable(context.getResources(), bmp, bmp.getNinePatchChunk(), new Rect(18, 5, 18, 5), null);

				holder.viewMessage.setBackgroundDrawable(baloon);
			} catch (NullPointerException e) {
				Logger.d(TAG, "9patch NullPointerException");
			}
		} else {

			// Reaching here with an empty thumbnail file name means an album message, since the
			// text case excluded that combination; it is drawn from a shared default image file.
			String iImgFilePath = null;

			if ("".equals(iThumbnailFileName)) {

				// 未保存時はデフォルト表示をする
				iImgFilePath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "ThumbnailDefaultImage";

			} else {
				iImgFilePath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_thumbnail_path) + "/" + iThumbnailFileName;
			}
			BitmapFactory.Options infoOptions = new BitmapFactory.Options();
			infoOptions.inJustDecodeBounds = true;
			// inJustDecodeBounds reads only the image header, filling outWidth and outHeight
			// without allocating pixels.
			BitmapFactory.decodeFile(iImgFilePath, infoOptions);

			LinearLayout.LayoutParams temp;
			// とりあえずデフォルトサイズを決めておく
			temp = new LinearLayout.LayoutParams(mPreference.getInt("ThumbnailImageMaxWidth", 100), mPreference.getInt("ThumbnailImageMaxHeight", 100));

			// A failed bounds decode leaves -1 sizes, so the default size stays.
			if (infoOptions.outWidth > 0) {
				// Images narrower than the cap keep their own size; others are scaled to the cap
				// with the aspect ratio kept, equal widths giving a factor of 1. Example: cap 200
				// and a 400x300 image give 200 by ceil(300 * 0.5) = 150, while a 150x100 image
				// stays 150x100.
				if (mMaxThumbnailWidth > infoOptions.outWidth) {
					temp = new LinearLayout.LayoutParams(infoOptions.outWidth, infoOptions.outHeight);
				} else {
					temp = new LinearLayout.LayoutParams(mMaxThumbnailWidth, (int) Math.ceil(infoOptions.outHeight * ((float) mMaxThumbnailWidth / infoOptions.outWidth)));
				}
			}
			// もし画像（サムネイル）だったらパディングとか開けておく
			if (iUserID.equals(mUserID)) {
				// Own thumbnails are indented by a fixed 100 pixels here; when the bitmap loads,
				// ImageGetTask replaces these params and uses the chat image width preference
				// instead.
				temp.setMargins(100, 5, 5, 10);
			} else {
				temp.setMargins(5, 5, 5, 10);
			}

			// The progress layout and thumbnail share one params object sized to the expected
			// image, so the placeholder takes the same space the image will.
			holder.viewProgressLinear.setLayoutParams(temp);
			holder.viewProgressLinear.setVisibility(View.VISIBLE);

			holder.viewThumbnail.setLayoutParams(temp);
			// 画像が送信済みなら、モーダル画像表示用に画像タグを分ける
			String imageTag = iServerChatID;

			// The thumbnail's tag encodes what a tap does, and mChatListView receives the click:
			// sent messages with a saved thumbnail get a moveViewer tag marked My or Target,
			// incoming ones otherwise get getThumbnail, and own images otherwise get no listener
			// and a bare server chat ID tag.
			if (!"".equals(iThumbnailFileName) && iStatus.equals("1")) {
				// 自分も含めて画像はサムネイルをタップするとモーダル画像移動をするようにする
				if (iUserID.equals(mUserID)) {
					imageTag = "moveViewer:My:" + iServerChatID;
				} else {
					imageTag = "moveViewer:Target:" + iServerChatID;
				}

				holder.viewThumbnail.setOnLongClickListener(new View.OnLongClickListener() {

					// Returning true consumes the long press on the thumbnail, so it does not go
					// on to the row's long-click handling.
					@Override
					public boolean onLongClick(View v) {
						// Listは何もしない。サムネイルだけ長押し効果を無視する
						return true;
					}
				});

				holder.viewThumbnail.setOnClickListener(mChatListView);
			} else {
				// 相手が送信していて、画像が未保存の場合
				if (!iUserID.equals(mUserID)) {
					imageTag = "getThumbnail:" + iServerChatID;
					holder.viewThumbnail.setOnClickListener(mChatListView);
				} else {
					holder.viewThumbnail.setOnClickListener(null);
				}

			}

			// Must be set before the task starts, because ImageGetTask applies its bitmap only if
			// this view's tag still equals this string; a row rebound to another message meanwhile
			// carries a different tag, or "" from init.
			holder.viewThumbnail.setTag(imageTag);

			// The file path doubles as the cache key; execute passes no arguments because the task
			// takes everything from its constructor.
			ImageGetTask task = new ImageGetTask(holder.viewThumbnail,iUserID.equals(mUserID),iImgFilePath ,holder.viewProgressLinear, context, imageTag, mMaxThumbnailWidth );
			task.execute();
		}

		// Shows characters 5 through 15 of the stored date, dropping the first five; a date
		// shorter than 16 characters makes substring throw.
		holder.viewDate.setText(iDate.substring(5, 16));

		// 自分にあった喋りを表示する
		if (iUserID.equals(mUserID)) {
			// Rowは右寄せが必要
			holder.viewRowLinear.setGravity(Gravity.RIGHT);
			// BlockLinearも右寄せ
			holder.viewBlockLinear.setGravity(Gravity.RIGHT);
			// MessageLinearも右寄せ
			holder.viewMessageLinear.setGravity(Gravity.RIGHT);
			// InnerLinearも右寄せ
			holder.viewInnerLinear.setGravity(Gravity.RIGHT);
			// ImageViewをいったん削除し、追加しなおす
			// そうしないと自分のアップロードした画像を除いて全部右寄せになる
			holder.viewBlockLinear.removeView(holder.viewUserImage);

			holder.viewBlockLinear.addView(holder.viewUserImage);
			holder.viewUserImage.setTag("myProfImg");
			// 自分のプロフィール画像はprofimgフォルダに保存されているので、これを取得する
			holder.viewUserImage.setImageBitmap(mMyProfImg);
			holder.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(mPreference.getInt("ImgSize_Chat_Width", 50), mPreference.getInt("ImgSize_Chat_Height", 50)));

			// ここに到達しているということは、ローカルにプロフィール画像が
			// ストレージに保存されていない、あるいはユーザがプロフィール画像を
			// 変更したということなので、非同期でプロフィール画像を更新する
			if (mMyProfImg == null) {
				// With no own image loaded, every own row bound starts its own fetch, keyed with
				// "ProfImg" plus the device chat ID.
				getProfImgTask task = new getProfImgTask(holder.viewUserImage, mContext, mQ, mUserID, mUserID, false);
				task.execute("ProfImg" + iDeviceChatID);
			}

			holder.viewUserName.setText(mUserName);
			holder.viewUserName.setGravity(Gravity.RIGHT);
			holder.viewDate.setGravity(Gravity.RIGHT);

			// サーバー未送信であることが確定したら、メッセージをdark-outさせる(黒くする)
			if (iStatus.equals("0")) {
				// Alpha値を指定してみる
				AlphaAnimation anime = new AlphaAnimation(0.5f, 0.5f);
				// A zero-length animation from 0.5 to 0.5 with fill-after keeps the whole message
				// layout at half opacity until init clears it on rebind.
				anime.setDuration(0);
				anime.setFillAfter(true);
				holder.viewMessageLinear.startAnimation(anime);
			}

			// サーバー未送信のうち、DeviceIDがリストに含まれているのなら、
			// メッセージは未送信、Caution表示をさせる
			if (mUnsendDeviceIDs.indexOf(Integer.parseInt(iDeviceChatID)) != -1) {
				holder.viewCaution.setVisibility(View.VISIBLE);
				holder.viewCaution.setMaxHeight(20);
				holder.viewCaution.setMaxWidth(20);
				holder.viewCaution.setScaleType(ImageView.ScaleType.FIT_END);
				holder.viewBlockLinear.setOnClickListener(mChatListView);

			}
			// Only own rows get the long-click handler; init removes it, so an incoming row bound
			// into a recycled view does not keep it.
			holder.viewBlockLinear.setOnLongClickListener(mChatListView);

		} else {

			holder.viewRowLinear.setGravity(Gravity.LEFT);
			holder.viewBlockLinear.setGravity(Gravity.LEFT);
			holder.viewMessageLinear.setGravity(Gravity.LEFT);
			holder.viewInnerLinear.setGravity(Gravity.LEFT);
			holder.viewUserImage.setTag("targetProfImg");
			// 相手のプロフィール画像は、最初に画面へ遷移したときにprofimgフォルダに保存されていることが前提となる
			holder.viewUserImage.setImageBitmap(mTargetProfImg);
			holder.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(mPreference.getInt("ImgSize_Chat_Width", 50), mPreference.getInt("ImgSize_Chat_Height", 50)));
			// Only the other party's avatar forwards taps to mChatListView.
			holder.viewUserImage.setOnClickListener(mChatListView);

			// ここに到達しているということは、ローカルにプロフィール画像が
			// ストレージに保存されていない、あるいはユーザがプロフィール画像を
			// 変更したということなので、非同期でプロフィール画像を更新する
			if (mTargetProfImg == null) {
				getProfImgTask task = new getProfImgTask(holder.viewUserImage, mContext, mQ, mUserID, mTargetUserID, false);
				task.execute("ProfImg" + iDeviceChatID);
			}
			holder.viewUserName.setText(mTargetUserName);
			holder.viewUserName.setGravity(Gravity.LEFT);
			holder.viewDate.setGravity(Gravity.LEFT);

		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		// Inflated with a null parent, so the root's layout params from the XML are not applied.
		view = mInflater.inflate(R.layout.chat_list_item, null);

		ViewHolder holder = new ViewHolder();
		holder.viewRowLinear = (LinearLayout) view.findViewById(R.id.chat_list_row);
		holder.viewBlockLinear = (LinearLayout) view.findViewById(R.id.chat_list_block_linear);
		holder.viewUserImage = (ImageView) view.findViewById(R.id.chat_list_userimage);
		holder.viewInnerLinear = (LinearLayout) view.findViewById(R.id.chat_list_inner_linear);
		holder.viewUserName = (TextView) view.findViewById(R.id.chat_list_username);
		holder.viewMessageLinear = (LinearLayout) view.findViewById(R.id.chat_list_message_linear);
		holder.viewThumbnail = (ImageView) view.findViewById(R.id.chat_list_thumbnail);
		holder.viewProgressLinear = (LinearLayout) view.findViewById(R.id.chat_list_waitBar);
		holder.viewMessage = (TextView) view.findViewById(R.id.chat_list_message);
		holder.viewDate = (TextView) view.findViewById(R.id.chat_list_date);
		holder.viewCaution = (ImageView) view.findViewById(R.id.chat_list_caution);

		holder.viewRowLinear.setLongClickable(true);
		view.setTag(holder);

		return view;
	}

	/**
	 * Inner class rather than static, because init reads the adapter's mPreference; one instance
	 * per inflated row, stored as that row's tag.
	 */
	class ViewHolder {
		public LinearLayout viewRowLinear;
		public LinearLayout viewBlockLinear;
		public ImageView viewUserImage;
		public LinearLayout viewInnerLinear;
		public TextView viewUserName;
		public LinearLayout viewMessageLinear;
		public ImageView viewThumbnail;
		public LinearLayout viewProgressLinear;
		public TextView viewMessage;
		public TextView viewDate;
		public ImageView viewCaution;

		public void init(){
			// Zero-size params together with INVISIBLE or GONE collapse the message, thumbnail and
			// progress views; bindView then gives real sizes only to the ones the row uses.
			LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(0, 0);
			defaultLayoutParams.setMargins(0, 0, 0, 0);

			// Rebuilding the children puts the profile image first and the inner layout second,
			// undoing the move that own rows make, which puts the image at the end.
			viewBlockLinear.removeAllViews();
			viewBlockLinear.addView(viewUserImage); // 元に戻しておく
			viewBlockLinear.addView(viewInnerLinear);// 元に戻しておく
			viewRowLinear.setPadding(0, 5, 0, 5);
			viewMessageLinear.setPadding(10, 5, 10, 5);
			viewMessageLinear.setAnimation(null); // 未送信だった場合にアニメーションが継続的にかかってしまうので一旦解除する
			viewBlockLinear.setBackgroundColor(Color.argb(0, 0, 0, 0)); // すべて透明にする
			viewRowLinear.setBackgroundColor(Color.argb(0, 0, 0, 0)); // すべて透明にする
			viewUserImage.setBackgroundDrawable(null);
			viewUserName.setText("");
			// Colors and sizes are reread from preferences on every bind, so changed settings show
			// as rows rebind; parseColor throws if a stored color string is not a valid color.
			viewUserName.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_UserName", "#000000")));
			viewUserName.setTextSize(mPreference.getInt("Size_Chat_UserName", 15));
			viewUserName.setPadding(10, 1, 10, 1);
			viewThumbnail.setImageBitmap(null);
			viewThumbnail.setBackgroundDrawable(null);
			viewThumbnail.setMinimumHeight(0);
			viewThumbnail.setLayoutParams(defaultLayoutParams);
			viewThumbnail.setVisibility(View.INVISIBLE);
			viewThumbnail.setTag("");
			viewProgressLinear.setLayoutParams(defaultLayoutParams);
			viewProgressLinear.setVisibility(View.GONE);
			viewMessage.setText("");
			viewMessage.setBackgroundDrawable(null);
			viewMessage.setTextSize(mPreference.getInt("Size_Chat_Body", 13));
			viewMessage.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_Msg", "#000000")));
			viewMessage.setLayoutParams(defaultLayoutParams);
			viewMessage.setVisibility(View.INVISIBLE);
			viewDate.setText("");
			viewDate.setTextSize(mPreference.getInt("Size_Chat_Date", 8));
			viewDate.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_Date", "#000000")));
			viewDate.setPadding(5, 0, 5, 10);
			viewCaution.setVisibility(View.GONE);
			viewBlockLinear.setOnClickListener(null);// 未送信のもの以外はOnClickListenerを無効にする
			viewBlockLinear.setOnLongClickListener(null);// 長押しリスナーを解除する
		}
	}

	/**
	 * Process-wide cache of decoded bitmaps keyed by file path, with no size limit; entries go
	 * away only when clearCache swaps in a new map.
	 */
	public static class ImageCache {
		private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

		public static Bitmap getImage(String path) {
			// A path stored with a null bitmap also yields null, so a failed decode is simply
			// attempted again next time.
			return cache.containsKey(path) ? cache.get(path) : null;
		}

		public static void setImage(String path, Bitmap bitmap) {
			cache.put(path, bitmap);
		}

		public static void clearCache() {
			cache = null;
			cache = new HashMap<String, Bitmap>();
			Logger.d(TAG, "image cache clear");
		}
	}

	/**
	 * Loads one thumbnail off the UI thread; then, if its ImageView still carries the same tag, it
	 * sizes the view, sets the bitmap and bubble background, hides the progress layout and shows
	 * the image.
	 */
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mImageView;
		private Context mContext;
		private String mTag, mThumbnailFilePath;
		private LinearLayout mProgress;
		private Boolean mIsSendChat;
		private int mMaxWidth;

		public ImageGetTask(ImageView imageview, Boolean isSendChat, String thumbnailFilePath, LinearLayout progress, Context context, String tag, int maxWidth) {
			this.mImageView = imageview;
			this.mProgress = progress;
			this.mContext = context;
			this.mTag = tag;
			this.mIsSendChat = isSendChat;
			this.mThumbnailFilePath = thumbnailFilePath;
			this.mMaxWidth = maxWidth;

			// 一度もってきた画像がずっと残ってしまうので背景はリセットしておく
			this.mImageView.setBackgroundDrawable(null);
		}

		@Override
		protected Bitmap doInBackground(String... strings) {
			// Tasks that share the same Context lock on it, so the cache lookup and decode run one
			// task at a time and two tasks for the same path do not both decode it.
			Bitmap mThumbnailImg;
			// 新しいBitmap宣言を行ってから描写を行う
			synchronized (mContext) {
				// すでにImageCacheのなかにあったら使いまわす
				mThumbnailImg = ImageCache.getImage(mThumbnailFilePath);
				if (mThumbnailImg == null) {
					try {
						File targetFile = new File(mThumbnailFilePath);
						mThumbnailImg = decodeAndClose(new FileInputStream(targetFile));
						ImageCache.setImage(mThumbnailFilePath, mThumbnailImg);
					} catch (FileNotFoundException e) {
						// 画像が存在しない場合は何もしないで表示しない
					} catch (OutOfMemoryError e) {
						// OutOfMemoryの場合はClearCacheを行う
						clear();
						// After an OutOfMemoryError the shared cache is emptied and the decode is
						// tried once more; if that also fails the result stays null and the view
						// gets the 100x100 fallback.
						System.gc();
						// 解放したのちにもう一度取得を試みる
						try {
							File targetFile = new File(mThumbnailFilePath);
							mThumbnailImg = decodeAndClose(new FileInputStream(targetFile));
							ImageCache.setImage(mThumbnailFilePath, mThumbnailImg);
						} catch (Exception e1) {
						}
					}
				}
			}
			return mThumbnailImg;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {

			// imageviewの設定
			if (mTag.equals(mImageView.getTag())) {
				// The tag check drops results for a view that was rebound in the meantime. The
				// update is posted through mUpdateHander from a short-lived thread, so the view
				// changes run on the handler's thread.
				final Runnable updateTimeTask = new Runnable() {

					@Override
					public void run() {

						mUpdateHander.post(new Runnable() {

							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								if (result != null) {
									LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									// Bitmaps wider than mMaxWidth are shown at that width with
									// the aspect ratio kept and CENTER_INSIDE; narrower ones wrap
									// their own size. Own images get a left margin of the chat
									// image width preference, default 50.
									if (mMaxWidth < result.getWidth()) {
										temp = new LinearLayout.LayoutParams(mMaxWidth, (int) Math.ceil(result.getHeight() * ((float) mMaxWidth / result.getWidth())));
										mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									}
									if (mIsSendChat) {
										temp.setMargins(mPreference.getInt("ImgSize_Chat_Width", 50), 5, 5, 10);
									} else {
										temp.setMargins(5, 5, 5, 10);
									}
									mImageView.setLayoutParams(temp);
									mImageView.setImageBitmap(result);

								} else {
									mImageView.setLayoutParams(new LinearLayout.LayoutParams(100, 100)); // 画像が無いのでサイズを小さくする
								}
								try {
									try {
										// MyかTargetかでBaloonを変更する
										Bitmap bmp;
										if (mIsSendChat) {
											bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msgbaloon_my);
										} else {
											bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msgbaloon_target);
										}

										NinePatchDrawable baloon = new NinePatchDrawable(mContext.getResources(), bmp, bmp.getNinePatchChunk(), new Rect(18, 5, 18, 5), null);
										mImageView.setBackgroundDrawable(baloon);
									} catch (NullPointerException e) {
										Logger.d(TAG, "9patch NullPointerException");
									}
								} catch (java.lang.Throwable e) {
									throw e;
								}

								// Runs even when result is null, so a missing file ends as an
								// empty 100x100 bubble with the progress layout hidden.
								mProgress.setVisibility(View.GONE);
								mImageView.setVisibility(View.VISIBLE);

							}
						});
					}
				};
				new Thread(updateTimeTask).start();
			}
		}
	}
}
