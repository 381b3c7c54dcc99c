/*
 * Shows a full-screen menu built from alert_dialog over a tinted background. The seven ids in
 * actions report to the caller's listener, btn_cancel dismisses the popup, and a release above
 * pop_layout dismisses it too.
 */
package com.solrelin.picpopupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.solrelin.onlyyou.R;

/**
 * 信息详细页的底部操作菜单：七个操作按钮把点击交给调用者，取消按钮或点在菜单外面关闭它。
 */
public class SelectPicPopupWindow extends PopupWindow {
	private static final int[] actions = { R.id.btn_sendcomment, R.id.btn_sharecontent, R.id.btn_addfav,
			R.id.btn_copy_content, R.id.btn_goto_userhome, R.id.btn_check_digo, R.id.btn_check_shit };
	private View mMenuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		mMenuView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		for (int i = 0; i < actions.length; i++) {
			mMenuView.findViewById(actions[i]).setOnClickListener(itemsOnClick);
		}
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		//点在菜单外面时关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// getTop is measured from pop_layout's parent and compared with the touch's y on
				// mMenuView, so a release higher than the panel's top edge counts as outside.
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Returning true for ACTION_DOWN as well is what lets the later ACTION_UP reach
				// this listener.
				return true;
			}
		});
	}
}
