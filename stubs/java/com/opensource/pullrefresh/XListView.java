// Stand-in for the pull-to-refresh XListView widget: a ListView with a pull-down header and a load-more footer.
package com.opensource.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fenbero.app.R;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private View headerContent, headerProgress, footerContent, footerProgress;
	private TextView headerHint, footerHint;
	private final int threshold;
	private boolean refreshEnabled = true, loadEnabled, refreshing, loading;
	private float lastY = -1, pullUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
		if (!enable && !refreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
		if (!loading) {
			footerHint.setText(R.string.xlistview_footer_hint_normal);
			footerProgress.setVisibility(GONE);
		}
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.xlistview_footer_hint_normal);
		footerHint.setVisibility(VISIBLE);
		footerProgress.setVisibility(GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			lastY = ev.getRawY();
			pullUp = 0;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = headerContent.getLayoutParams().height;
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				setHeaderHeight(height + (int) (dy / PULL_RATIO));
				return true;
			}
			if (loadEnabled && !loading && getLastVisiblePosition() == getCount() - 1) {
				pullUp = Math.max(0, pullUp - dy / PULL_RATIO);
				footerHint.setText(pullUp > threshold ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastY = -1;
			if (!refreshing && headerContent.getLayoutParams().height > 0) {
				if (refreshEnabled && headerContent.getLayoutParams().height > threshold) {
					refreshing = true;
					setHeaderHeight(threshold);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (pullUp > threshold) {
				startLoadMore();
			}
			pullUp = 0;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		if (!loadEnabled || loading) {
			return;
		}
		loading = true;
		footerHint.setVisibility(GONE);
		footerProgress.setVisibility(VISIBLE);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		height = Math.max(0, height);
		headerContent.getLayoutParams().height = height;
		headerContent.requestLayout();
		headerProgress.setVisibility(refreshing ? VISIBLE : GONE);
		headerHint.setText(refreshing ? R.string.xlistview_header_hint_loading
				: height > threshold ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}
}
