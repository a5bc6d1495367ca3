/*
 * Stacks a hidden text header above a view built by the subclass and watches touches. A downward
 * drag begun while that view is scrolled to the top shows the header and calls the listener's
 * pull-down method. The header's visibility doubles as the refreshing flag, so no further refresh
 * fires until onPullDownRefreshComplete() hides it.
 */
package com.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

//下拉刷新：可刷新的视图在顶部时向下拉，显示头部并通知监听者
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = new TextView(context);
		mHeader.setVisibility(GONE);
		addView(mHeader);
		// Called from this constructor, so it runs before any subclass constructor and must not
		// rely on subclass fields; the header, added first, stays child 0.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeader.setText(label);
	}

	public void onPullDownRefreshComplete() {
		mHeader.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mHeader.getVisibility() == GONE
				&& mRefreshableView.getScrollY() == 0
				&& ev.getY() - mDownY > 50 * getResources().getDisplayMetrics().density) {
			// The drag must exceed 50 dp: at density 1 a move from y=0 to 400 passes and one to 10
			// does not; at density 2 it needs more than 100 px.
			mHeader.setVisibility(VISIBLE);
			if (mRefreshListener != null) {
				mRefreshListener.onPullDownToRefresh(this);
			}
		}
		// Events always go on to the children, so the refreshable view still scrolls during a
		// pull.
		return super.dispatchTouchEvent(ev);
	}
}
