/*
 * Adds load-more to the pull-to-refresh list: an unselectable footer shows a loading text, and
 * when scrolling stops with the last row visible the listener's onLoadMore runs once, until
 * onLoadMoreComplete clears the busy flag and the text.
 */
package cn.pelvetix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

/**
 * 下拉刷新并且滚动到底部时调用OnLoadMoreListener.onLoadMore()加载更多
 */
public class PullRefreshAndLoadMoreListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private TextView footerView;
    private boolean isLoading = false;

    public PullRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        addFooterView(footerView, null, false);
        // The list listens to its own scrolling; a later setOnScrollListener call would replace
        // this and stop load-more.
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes header and footer, so this holds when the footer itself is on screen:
        // with header, 10 rows and footer the count is 12 and the last position is 11.
        if (scrollState == SCROLL_STATE_IDLE && !isLoading && onLoadMoreListener != null
                && getLastVisiblePosition() == getCount() - 1) {
            isLoading = true;
            footerView.setText("正在加载...");
            onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 加载结束
     */
    public void onLoadMoreComplete() {
        isLoading = false;
        footerView.setText("");
    }
}
