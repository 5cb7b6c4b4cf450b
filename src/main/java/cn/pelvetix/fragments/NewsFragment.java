/*
 * Shows five text tabs above a ViewPager whose pages are InfoFragment instances, one per entry of
 * channelIds. Tab clicks and page swipes both go through changeView, which colors the chosen tab
 * red, turns the previous tab black, moves the pager and updates currentView. onCreateView must
 * run first to look up the views, then onActivityCreated wires the listeners and attaches the
 * adapter.
 */
package cn.pelvetix.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelvetix.R;
import cn.pelvetix.views.adapters.YYFragmentPagerAdapter;

public class NewsFragment extends Fragment
        implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager contentViewPager;
    private TextView tuijianTextView;
    private TextView yuleTextView;
    private TextView caijingTextView;
    private TextView fangchanTextView;
    private TextView gaoxiaoTextView;
    /**
     * The tab now marked as selected; changeView compares against it to skip reselection and
     * resets its color to black.
     */
    private TextView currentView;

    /**
     * Array index is the page position, and getCount returns its length, so the pager has five
     * pages to match the five cases in changeView.
     */
    private int[] channelIds = new int[]{1022, 1001, 1006, 1008, 1025};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        view.findViewById(R.id.backButton).setVisibility(View.GONE);
        contentViewPager = (ViewPager) view.findViewById(R.id.contentViewPager);
        ((TextView) view.findViewById(R.id.titleTextView)).setText("资讯");
        tuijianTextView = (TextView) view.findViewById(R.id.tuijianTextView);
        yuleTextView = (TextView) view.findViewById(R.id.yuleTextView);
        caijingTextView = (TextView) view.findViewById(R.id.caijingTextView);
        fangchanTextView = (TextView) view.findViewById(R.id.fangchanTextView);
        gaoxiaoTextView = (TextView) view.findViewById(R.id.gaoxiaoTextView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tuijianTextView.setOnClickListener(this);
        yuleTextView.setOnClickListener(this);
        caijingTextView.setOnClickListener(this);
        fangchanTextView.setOnClickListener(this);
        gaoxiaoTextView.setOnClickListener(this);
        // Page 0's tab starts as current. changeView calls setTextColor on currentView, so it must
        // be set before any click or page change reaches changeView.
        currentView = tuijianTextView;
        contentViewPager.addOnPageChangeListener(this);
        // Pages are built through the adapter's getItem, which reads channelIds at the page
        // position.
        contentViewPager.setAdapter(new MyPagerAdapter(getFragmentManager()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe ends here, so the tab highlight follows the page as it does for a click.
        changeView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Each tab view carries its page index as a string tag
        final int id = Integer.valueOf((String) v.getTag());
        // A tag that is not a numeric string makes Integer.valueOf throw; a number outside 0 to 4
        // matches no case and changes nothing.
        changeView(id);
    }

    /**
     * Every case repeats one pattern for its tab and index. For example, on page 0 a click on the
     * tab tagged "2" turns caijingTextView red and tuijianTextView black, animates to page 2 and
     * stores caijingTextView as current. Choosing the tab that is already current does nothing.
     */
    private void changeView(int id) {
        switch (id) {
            case 0:
                if (currentView != tuijianTextView) {
                    tuijianTextView.setTextColor(Color.RED);
                    currentView.setTextColor(Color.BLACK);
                    contentViewPager.setCurrentItem(0, true);
                    currentView = tuijianTextView;
                }
                break;
            case 1:
                if (currentView != yuleTextView) {
                    yuleTextView.setTextColor(Color.RED);
                    currentView.setTextColor(Color.BLACK);
                    contentViewPager.setCurrentItem(1, true);
                    currentView = yuleTextView;
                }
                break;
            case 2:
                if (currentView != caijingTextView) {
                    caijingTextView.setTextColor(Color.RED);
                    currentView.setTextColor(Color.BLACK);
                    contentViewPager.setCurrentItem(2, true);
                    currentView = caijingTextView;
                }
                break;
            case 3:
                if (currentView != fangchanTextView) {
                    fangchanTextView.setTextColor(Color.RED);
                    currentView.setTextColor(Color.BLACK);
                    contentViewPager.setCurrentItem(3, true);
                    currentView = fangchanTextView;
                }
                break;
            case 4:
                if (currentView != gaoxiaoTextView) {
                    gaoxiaoTextView.setTextColor(Color.RED);
                    currentView.setTextColor(Color.BLACK);
                    contentViewPager.setCurrentItem(4, true);
                    currentView = gaoxiaoTextView;
                }
                break;
        }
    }

    /**
     * getItem creates a new InfoFragment on each call; the pager asks only for positions 0 to
     * getCount() minus one, which stay within channelIds.
     */
    class MyPagerAdapter extends YYFragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new InfoFragment();
            Bundle bundle = new Bundle();
            // Position maps straight to the array, so position 1 gets channel 1001.
            bundle.putInt("channelId", channelIds[position]);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return channelIds.length;
        }
    }
}
