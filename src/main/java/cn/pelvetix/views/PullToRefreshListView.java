/*
 * ListView with a text header whose top padding grows as the user drags down from the top;
 * releasing past PULL_DISTANCE calls onRefresh and holds the header open until onRefreshComplete.
 * A pull is armed only by a touch-down while position 0, the header, is the first visible row, and
 * pulls are ignored while a refresh runs. Every event still reaches ListView, so scrolling keeps
 * working.
 */
package cn.pelvetix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新的ListView:在顶部下拉超过一定距离后松开,调用OnRefreshListener.onRefresh()
 */
public class PullToRefreshListView extends ListView {
    private static final int PULL_DISTANCE = 80;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private TextView headerView;
    /**
     * -1 means no pull is armed; any value of 0 or more is the Y where the armed pull began.
     */
    private float startY = -1;
    private boolean isRefreshing = false;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        addHeaderView(headerView, null, false);
        setHeaderPadding(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isRefreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startY >= 0 && ev.getY() > startY) {
                        // Padding is half the drag: a 120 px drag gives 60 px of padding and,
                        // being over 80, shows 松开刷新.
                        setHeaderPadding((int) (ev.getY() - startY) / 2);
                        headerView.setText(ev.getY() - startY > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The release point itself must be over 80 px below the start; a 60 px release
                    // just collapses the header. During a refresh the padding stays at its last
                    // drag value.
                    if (startY >= 0 && ev.getY() - startY > PULL_DISTANCE && onRefreshListener != null) {
                        isRefreshing = true;
                        headerView.setText("正在刷新...");
                        onRefreshListener.onRefresh();
                    } else {
                        setHeaderPadding(0);
                    }
                    startY = -1;
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 刷新结束,收起头部
     */
    public void onRefreshComplete() {
        isRefreshing = false;
        headerView.setText("");
        setHeaderPadding(0);
    }

    private void setHeaderPadding(int padding) {
        headerView.setPadding(0, padding, 0, 0);
    }
}
