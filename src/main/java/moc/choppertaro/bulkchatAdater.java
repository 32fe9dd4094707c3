/*
 * Builds a list adapter with one row per target user, showing that user's profile image, name and
 * board message. setChatInfo must run before the adapter is queried: it reads each target's
 * profile image from external storage into a Memo. getView then inflates a row, resets it through
 * ViewHolder.init and fills it from that Memo. If no stored image was found, getView starts a
 * getProfImgTask on the row's image view. The preferences loaded in setChatInfo supply the image
 * size, text sizes and colours that both getView and init read.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import classes.chat.chatScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import moc.choppertaro.util.Logger;

public class bulkchatAdater extends BaseAdapter{
    @SuppressWarnings("unused")
	private static final String TAG = "bulkchatAdapter";

    /**
     * One Memo per target, rebuilt on each setChatInfo call; it stays null until that call, so
     * getCount depends on it having run.
     */
    private List<Memo> list;
    private LayoutInflater mInflater;
    private static ArrayList<Integer> mUnsendDeviceIDs;
    private String mUserID;
    private String mUserName;    
    private Bitmap mMyProfImg;
    private String mTargetUserID;
    private String mTargetUserName;    
    private Bitmap mTargetProfImg;
    /**
     * Root of external storage; setChatInfo appends the app's storage path to it to find cached
     * profile images.
     */
    private File mExternalPath = Environment.getExternalStorageDirectory();
    private String mQ;
    private  Context mContext;
    private String mTargetBoardMsg;
    private Handler mUpdateHander = new Handler();
    private chatScrollView mChatListView;
    private int mMaxThumbnailWidth = 0;
    private SharedPreferences mPreference;
         
    public bulkchatAdater(Context context){
    	mContext = context;
    }
  
    /**
     * The name and message arrays are read at the same index as targetUserID, so each needs at
     * least targetUserID.length entries. An empty targetUserID leaves an empty list. The mTarget*
     * fields end up holding the last target's values.
     */
    public void setChatInfo(String userID, String userQ, String userName, String[] targetUserID, String[] targetUserName, String[] TargetBoardMsg, chatScrollView chatListView, int maxThumbnailWidth, Context context){        

    	list = new ArrayList<Memo>();
        
    	int n = targetUserID.length;        
        
    	for(int i = 0; i < n; i++){
        
    		mUserID = userID; 
    		mQ = userQ;
    		mUserName = userName;
    		mTargetUserID = targetUserID[i];
    		mTargetUserName = targetUserName[i];
    		mTargetBoardMsg = TargetBoardMsg[i];
    		mChatListView = chatListView;
    		mMaxThumbnailWidth = maxThumbnailWidth;
    		mMaxThumbnailWidth = maxThumbnailWidth;    	
    		// Reset for each target so that a failed read does not carry the previous target's
    		// bitmap into this Memo.
    		mTargetProfImg = null;    		
    		// Loaded inside the loop, so mPreference is set only when there is at least one
    		// target; getView and init both read it.
    		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);    	
      
    		// profImage
    		String targetFilePath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "profimg" + mTargetUserID;    	
    		try {
    			mTargetProfImg = chatAdater.decodeAndClose(new FileInputStream(new File(targetFilePath)));
    		} catch (FileNotFoundException e) {
    			Logger.d("bulkchatAdapter", "error get profImage FileNotFoundException");
    		}
    		// The Memo keeps both this drawable, which is displayed, and the raw bitmap, which
    		// getView checks for null.
    		Drawable dimg = new BitmapDrawable(mTargetProfImg);
    		Logger.d("bulkchatAdapter","mTargetProfImg:" + mTargetUserID + "/" +  mTargetProfImg);    	
    	
        
    		list.add(new Memo(dimg, mTargetUserID, mTargetUserName, mTargetBoardMsg, mTargetProfImg));        
    	}
    }
    
  
  
    @Override
    public int getCount() {
        return list.size();
    }
  
    @Override
    public Memo getItem(int position) {
        return list.get(position);
    }
  
    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so ids change whenever setChatInfo rebuilds the
        // list.
        return position;
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Memo memo =getItem(position);
  
        // A new row is inflated on every call instead of reusing convertView, so each row gets its
        // own freshly built holder.
        View addView = LayoutInflater.from(mContext).inflate(R.layout.chat_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.viewRowLinear = (LinearLayout) addView.findViewById(R.id.chat_list_row);
        holder.viewBlockLinear = (LinearLayout) addView.findViewById(R.id.chat_list_block_linear);  
        holder.viewUserImage = (ImageView) addView.findViewById(R.id.chat_list_userimage);
        holder.viewInnerLinear = (LinearLayout) addView.findViewById(R.id.chat_list_inner_linear);
        holder.viewUserName = (TextView) addView.findViewById(R.id.chat_list_username);
        holder.viewMessageLinear = (LinearLayout) addView.findViewById(R.id.chat_list_message_linear);
        holder.viewThumbnail = (ImageView) addView.findViewById(R.id.chat_list_thumbnail);
        holder.viewProgressLinear = (LinearLayout) addView.findViewById(R.id.chat_list_waitBar);
        holder.viewMessage = (TextView) addView.findViewById(R.id.chat_list_message);
        holder.viewCaution = (ImageView)addView.findViewById(R.id.chat_list_caution);
        holder.viewRowLinear.setLongClickable(true);
        addView.setTag(holder);


        String TargetMsg = memo.getTargetBoardMsg();
        String TargetID = memo.getTargetID();
        String TargetName = memo.getTargetNaame();
        Drawable TargetImg = memo.getImgs();
        Bitmap TargetProfImg = memo.getTargetProfImg();
        
        ViewHolder boundHolder = (ViewHolder) addView.getTag();
        // init hides the message and gives it 0x0 layout params. The lines below undo that: they
        // make it visible and use wrap-content params with margins, without which the text would
        // not show.
        boundHolder.init();
        boundHolder.viewMessage.setVisibility(TextView.VISIBLE);
	        boundHolder.viewMessage.setText(TargetMsg);	
	        LinearLayout.LayoutParams layoutParams =
	                new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
	                );    
	        
	        // プロフィール画像とメッセージの相対位置を調整
	        layoutParams.setMargins(5,5,5,10 ); 
	        boundHolder.viewMessage.setLayoutParams(layoutParams);
	        
        boundHolder.viewRowLinear.setGravity(Gravity.LEFT);
        boundHolder.viewBlockLinear.setGravity(Gravity.LEFT);
        boundHolder.viewMessageLinear.setGravity(Gravity.LEFT);
        boundHolder.viewInnerLinear.setGravity(Gravity.LEFT);
        // The tag is set before the click listener is attached, so the listener can read it from
        // the clicked view.
        boundHolder.viewUserImage.setTag("targetProfImg");
        
        //プロフィール画像の大きさ
        boundHolder.viewUserImage.setImageDrawable(TargetImg);	
        // Width and height come from preferences and default to 200 each when unset.
        boundHolder.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(mPreference.getInt("ImgSize_BulkChat_Width",200),
        		                                                                mPreference.getInt("ImgSize_BulkChat_Height", 200)));
        // Clicks go to the chat list view, which must therefore implement View.OnClickListener.
        boundHolder.viewUserImage.setOnClickListener(mChatListView);

        // A null bitmap means the cached file was missing. The task fills this image view
        // asynchronously, keyed as "ProfImg" plus the ID, for example "ProfImg42".
        if(TargetProfImg == null) {
    		getProfImgTask task = new getProfImgTask(boundHolder.viewUserImage, mContext, mQ, mUserID, TargetID, false);
    		task.execute("ProfImg" + TargetID);
    	}
     
    
        boundHolder.viewUserName.setText(TargetName);
        boundHolder.viewUserName.setGravity(Gravity.LEFT);
        return addView;
        
    }
  
    /**
     * Holds a row's views; init restores them to a default state before getView customises the
     * row.
     */
    class ViewHolder {  
    	public LinearLayout viewRowLinear;
    	public LinearLayout viewBlockLinear;  
    	public ImageView viewUserImage;  
    	public LinearLayout viewInnerLinear;  
    	public LinearLayout viewMessageLinear;  
    	public TextView viewUserName;  
    	public ImageView viewThumbnail;  
    	public LinearLayout viewProgressLinear;  
    	public TextView viewMessage;  

    	public ImageView viewCaution;
    	public ImageView iv;
    	public TextView tv1;
    	public TextView tv2;
  
    	/**
    	 * Puts each view back to a default state. The thumbnail, progress bar and message get
    	 * zero-size layout params and are hidden, so only views that getView re-enables take up
    	 * space.
    	 */
    	public void init(){
    		// All four channels are zero, which gives a fully transparent background.
    		int transparent = Color.argb(0x00, 0x00, 0x00, 0x00);
      
    		LinearLayout.LayoutParams defaultLayoutParams =
    				new LinearLayout.LayoutParams(
    						0, 0
    						);    
    		defaultLayoutParams.setMargins(0, 0, 0, 0);
      
    		// Removing and re-adding the children fixes their order: the user image first, then
    		// the inner column holding the name and message.
    		viewBlockLinear.removeAllViews();
    		viewBlockLinear.addView(viewUserImage);
    		viewBlockLinear.addView(viewInnerLinear);
    		viewRowLinear.setPadding(0, 5, 0, 5);
    		viewMessageLinear.setPadding(10, 5, 10, 5);
      
    		viewMessageLinear.setAnimation(null);  
    		viewBlockLinear.setBackgroundColor(transparent);
    		viewRowLinear.setBackgroundColor(transparent);
    		viewUserImage.setBackgroundDrawable(null);  
    		viewUserName.setText("");
    		// Colours are preference strings such as "#000000"; Color.parseColor throws
    		// IllegalArgumentException if a stored value cannot be parsed.
    		viewUserName.setTextColor(Color.parseColor(mPreference.getString("Color_BulkChat_UserName","#000000")));
    		// Text sizes are integers from preferences, defaulting to 15 for the name and 13 for
    		// the body.
    		viewUserName.setTextSize(mPreference.getInt("Size_BulkChat_UserName",15));
    		viewUserName.setPadding(10, 1, 10, 1);
    		viewThumbnail.setImageBitmap(null);
    		viewThumbnail.setBackgroundDrawable(null);
    		viewThumbnail.setMinimumHeight(0);
    		viewThumbnail.setLayoutParams(defaultLayoutParams);
    		viewThumbnail.setVisibility(ImageView.INVISIBLE);
    		viewThumbnail.setTag("");
    		viewProgressLinear.setLayoutParams(defaultLayoutParams);
    		viewProgressLinear.setVisibility(LinearLayout.GONE);
    		viewMessage.setText("");  
    		viewMessage.setBackgroundDrawable(null);  
    		viewMessage.setTextSize(mPreference.getInt("Size_BulkChat_Body",13));
    		viewMessage.setTextColor(Color.parseColor(mPreference.getString("Color_BulkChat_Msg","#000000")));		
    		viewMessage.setLayoutParams(defaultLayoutParams);
    		viewMessage.setVisibility(TextView.INVISIBLE);
    	}
    }
}
