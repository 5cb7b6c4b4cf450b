/*
 * Shows four full-screen guide images in a ViewPager and opens MainActivity when the user swipes
 * past the last one. Each time scrolling settles, onPageScrollStateChanged records whether the
 * last page is showing. onPageScrolled sets isForward only while that flag is set and the scroll
 * position is still the last page. The next settle then starts MainActivity and finishes.
 */
package cn.pelvetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pelvetix.utils.LogUtil;

/*新手指导Activity页面*/
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private  PagerAdapter adapter;
    /**
     * Its size fixes the page count returned by the adapter. initView fills it before the adapter
     * is attached.
     */
    private int[] resourceIds=new int[4];
    private boolean isLastPage=false;
    private boolean isForward=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        viewPager= (ViewPager) findViewById(R.id.viewPager);

        initView();
        adapter=new MyPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
    }

    private void initView(){
        resourceIds[0]=R.drawable.guid1;
        resourceIds[1]=R.drawable.guid2;
        resourceIds[2]=R.drawable.guid3;
        resourceIds[3]=R.drawable.guid4;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtil.print(position);
        // position is the leftmost visible page. Dragging back from the last page reports index 2
        // and clears isForward, while dragging beyond it keeps index 3 and sets it.
        if(isLastPage&&position==resourceIds.length-1){
            isForward=true;
        }else{
            isForward=false;
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.print(state);
        if(state==ViewPager.SCROLL_STATE_IDLE){
            // isLastPage is updated before isForward is checked, so arriving on the last page does
            // not trigger the jump by itself; a further drag is needed.
            if(viewPager.getCurrentItem()==resourceIds.length-1){
                isLastPage=true;
            }else{
                isLastPage=false;
            }
            if(isForward){
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                finish();
            }
        }
    }

    /**
     * ViewPager适配器
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return resourceIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView returned as its own key. That is why isViewFromObject
            // compares by identity and destroyItem removes the object as a view.
            ImageView image=new ImageView(getApplicationContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(resourceIds[position]);
            container.addView(image);
            return image;
        }

    }
}
