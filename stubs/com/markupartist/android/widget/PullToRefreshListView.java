/*
 * Small working replacement for the pull-to-refresh list (com.markupartist.android.widget), which
 * no registry serves. One header row sits above the items. Tapping it, or pulling the list down
 * past it and letting go, calls OnRefreshListener.onRefresh() and shows the refreshing state until
 * onRefreshComplete().
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A pull counts only when the touch starts while the first row is visible and the finger then
 * moves down by more than the header's height or 60 pixels, whichever is larger. Repeat refreshes
 * are ignored until onRefreshComplete() is called.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String TAP = "点击刷新", PULL = "下拉刷新", RELEASE = "松开刷新", REFRESHING = "正在刷新...";
	private final TextView header;
	private OnRefreshListener onRefreshListener;
	private CharSequence lastUpdated;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 20, 0, 20);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		addHeaderView(header, null, false);
		showState(TAP);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setLastUpdated(CharSequence text) {
		lastUpdated = text;
		showState(refreshing ? REFRESHING : TAP);
	}

	public void onRefreshComplete() {
		refreshing = false;
		showState(TAP);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && !refreshing) {
				showState(pulled(event) ? RELEASE : PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && pulled(event)) {
				refresh();
			} else if (!refreshing) {
				showState(TAP);
			}
			downY = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean pulled(MotionEvent event) {
		return event.getY() - downY > Math.max(header.getHeight(), 60);
	}

	private void refresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		showState(REFRESHING);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void showState(String state) {
		header.setText(lastUpdated == null ? state : state + "\n" + lastUpdated);
	}
}
