/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, driven by touch and
 * scroll events. onTouchEvent follows the finger and grows the header through setVisibleHeight. On
 * release it either starts a refresh, holds the header at full height while a refresh runs, or
 * hides the header again; the caller ends a refresh with stopRefresh. The footer starts loading
 * through startLoadMore on a tap or when a scroll comes to rest on the last row, and stopLoadMore
 * ends it. mRefreshing and mLoading stop a second request from starting until the caller stops the
 * first.
 */
package com.welvivo.acxxandroid.jsonlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.R;

/**
 * ListView with a pull-down header (onRefresh when pulled past its height) and a footer
 * (onLoadMore when tapped, or when the list is scrolled to its end) shown after
 * setPullLoadEnable(true). The header counts as row 0.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉刷新、加载更多 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Receives onRefresh and onLoadMore; while it is null, neither a refresh nor a load-more ever
	 * starts.
	 */
	private IXListViewListener mListener;
	private View mHeader, mHeaderArrow, mHeaderProgress, mFooterContent, mFooterProgress;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	/** 头部完整高度、当前露出的高度 */
	private int mHeaderHeight, mVisibleHeight;
	/**
	 * Raw Y of the previous touch event. -1 means no gesture is being tracked, so the first MOVE
	 * only records its position and gives a zero delta.
	 */
	private float mLastY = -1;
	private boolean mRefreshing, mLoading, mPullLoad;
	/**
	 * Previous scroll state, kept so onScrollStateChanged can tell a scroll that has just come to
	 * rest from an idle report repeated while already idle.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = mHeader.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeader.findViewById(R.id.xlistview_header_progressbar);
		// The full header height is read from the content view's layout params, so the layout must
		// give that view a fixed pixel height; the wrap and match constants are negative.
		mHeaderHeight = mHeader.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// Added as an unselectable header with no data, so adapter positions shift by one and
		// getFirstVisiblePosition() == 0 means the header row is in view.
		addHeaderView(mHeader, null, false);
		// Starts collapsed: a top padding of minus the full height pushes the header out of sight.
		setVisibleHeight(0);

		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer row always stays in the list; only its content view is hidden while load-more
		// is off.
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Also clears the loading flag and resets the footer hint, so calling this during a load drops
	 * the progress display without any callback.
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	/**
	 * Collapses only while a refresh is running, so a stray call leaves a header the user is still
	 * pulling untouched.
	 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setVisibility(View.VISIBLE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** 头部露出 height 像素（负的上边距把其余部分藏在列表顶端之外），并更新提示 */
	private void setVisibleHeight(int height) {
		// Negative heights clamp to 0. Example: with mHeaderHeight 100 and height 40, the top
		// padding is -60, so 40 pixels of the header show.
		mVisibleHeight = Math.max(height, 0);
		mHeader.setPadding(0, mVisibleHeight - mHeaderHeight, 0, 0);
		mHeaderArrow.setVisibility(mRefreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.INVISIBLE);
		if (mRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else if (mVisibleHeight > mHeaderHeight) {
			// Once pulled past the full height, the arrow flips to signal that releasing will
			// refresh.
			mHeaderArrow.setRotation(180);
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else {
			mHeaderArrow.setRotation(0);
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void startLoadMore() {
		// Drops the request when load-more is off, a load is already running, or no listener is
		// set.
		if (!mPullLoad || mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Handles a MOVE that arrives without a recorded DOWN.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 列表在顶端时下拉，头部随手指露出（减半，拉着有阻力）
			if (getFirstVisiblePosition() == 0 && (mVisibleHeight > 0 || deltaY > 0)) {
				// The delta is halved: a 60-pixel drag exposes 30 pixels. Upward drags with the
				// header open shrink it, and the result is clamped at 0.
				setVisibleHeight(mVisibleHeight + (int) (deltaY / 2));
				// Keeps the list pinned to the header row while the header grows.
				setSelection(0);
			}
			break;
		// Any other action, including UP and CANCEL, ends the gesture.
		default:
			mLastY = -1;
			if (mVisibleHeight > 0) {
				// 拉过头部高度松手则刷新，刷新中头部停在完整高度
				if (!mRefreshing && mVisibleHeight > mHeaderHeight && mListener != null) {
					mRefreshing = true;
					setVisibleHeight(mHeaderHeight);
					mListener.onRefresh();
				} else {
					// Released short of the threshold: the header hides, or returns to full height
					// if a refresh is already running.
					setVisibleHeight(mRefreshing ? mHeaderHeight : 0);
				}
			}
			break;
		}
		// The event is always passed on, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户把列表滚到底（最后一行是底部）时自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && mScrollState != SCROLL_STATE_IDLE
				&& getFirstVisiblePosition() > 0 && getLastVisiblePosition() == getCount() - 1) {
			// Fires only on the change to idle, only when the header row is off screen, and only
			// when the last visible position is the final row, which is the footer.
			startLoadMore();
		}
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
