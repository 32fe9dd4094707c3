/*
 * Stand-in for com.navdrawer.SimpleSideDrawer (an outside side-drawer library that no package
 * registry serves). Only the members the app calls: a right-hand panel laid over the activity's
 * content, hidden at first and shown/hidden by toggleRightDrawer().
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {
	private Activity mActivity;
	private FrameLayout mRightPanel;

	public SimpleSideDrawer(Activity act) {
		mActivity = act;
	}

	/** layoutId を右側のパネルとして activity の content の上に重ねる（最初は非表示） */
	public void setRightBehindContentView(int layoutId) {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		if (mRightPanel != null) {
			content.removeView(mRightPanel);
		}
		mRightPanel = new FrameLayout(mActivity);
		// 下のリストへタップを通さない
		mRightPanel.setClickable(true);
		mRightPanel.setVisibility(View.GONE);
		LayoutInflater.from(mActivity).inflate(layoutId, mRightPanel, true);
		int width = mActivity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		content.addView(mRightPanel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	/** 右側のパネルを開閉する */
	public void toggleRightDrawer() {
		if (mRightPanel == null) {
			return;
		}
		if (mRightPanel.getVisibility() == View.VISIBLE) {
			mRightPanel.setVisibility(View.GONE);
		} else {
			mRightPanel.setVisibility(View.VISIBLE);
			mRightPanel.bringToFront();
		}
	}
}
