/*
 * Static wrappers over android.util.Log that log only when mIsDebug is true, and the code sets it
 * to false, so every call does nothing as written. Each level has one form with the default tag
 * and one that takes the caller's tag. heap logs native heap figures in kilobytes at verbose
 * level.
 */
package moc.choppertaro.util;

import android.os.Debug;
import android.util.Log;

public class Logger {
	private static final String	TAG			= "iTalk";

	/**
	 * This one flag turns on all output from the class.
	 */
	private static final Boolean mIsDebug = false;

	public static final void d( String message ) {
		if( mIsDebug )
			Log.d( TAG, message );
	}
	/**
	 * The TAG parameter shadows the class constant, so the caller's tag is used.
	 */
	public static final void d( String TAG, String message ) {
		if( mIsDebug )
			Log.d( TAG, message );
	}

	public static final void e( String message ) {
		if( mIsDebug )
			Log.e( TAG, message );
	}
	public static final void e( String TAG, String message ) {
		if( mIsDebug )
			Log.e( TAG, message );
	}

	public static final void i( String message ) {
		if( mIsDebug )
			Log.i( TAG, message );
	}
	public static final void i( String TAG, String message ) {
		if( mIsDebug )
			Log.i( TAG, message );
	}

	public static final void v( String message ) {
		if( mIsDebug )
			Log.v( TAG, message );
	}
	public static final void v( String TAG, String message ) {
		if( mIsDebug )
			Log.v( TAG, message );
	}

	public static final void w( String message ) {
		if( mIsDebug )
			Log.w( TAG, message );
	}
	public static final void w( String TAG, String message ) {
		if( mIsDebug )
			Log.w( TAG, message );
	}

	// ヒープ出力
	public static final void heap() {
		heap( TAG );
	}
	public static final void heap( String TAG ) {
		if( mIsDebug )
		{
			// Byte counts go through integer division by 1024, so 1,500 bytes prints as 1kb.
			String	message = "heap : Free=" + Long.toString( Debug.getNativeHeapFreeSize() / 1024 ) +
						"kb, Allocated=" + Long.toString( Debug.getNativeHeapAllocatedSize() / 1024 ) +
						"kb, Size=" + Long.toString( Debug.getNativeHeapSize() / 1024 ) + "kb";

			Log.v( TAG, message );
		}
	}
}
