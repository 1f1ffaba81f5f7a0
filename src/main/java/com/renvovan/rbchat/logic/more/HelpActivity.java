/*
 * A swipeable help guide. onCreate reads two values through IntentFactory.readHelpExtras: an int
 * source type and a boolean fromSettings flag. It then builds one page per guide image, plus a
 * final inflated page, and a row of dots with one dot per page. The pager's page-change callbacks
 * move the selected dot, and its touches go to a GestureDetector. The guide can end through a left
 * fling on the last page, a scroll callback, or the last page's button. Except when fromSettings
 * is set, the fling and scroll paths write isFirstIn=false to the first_pref preferences and start
 * IntentFactory.newLogoutIntent before finishing. The button path instead follows the adapter's
 * finishMode, which is copied from the source type.
 */
package com.renvovan.rbchat.logic.more;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;

import java.util.ArrayList;
import java.util.List;

import app.image.IntentFactory;

import app.image2.WindowFlags;

/**
 * 帮助文档页面.
 *
 */
public class HelpActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private ViewPager viewPager;
    /** 引导页面所有数据 */
    private List pages;
    /** 底部小圆点图片 */
    private ImageView[] indicators;
    /** 记录当前选中位置 */
    private int currentPage;
    /** Activity对象所要加载的引导界面 */
    private int[] guideImages = new int[] {
            R.drawable.help_one, R.drawable.help_two,
            R.drawable.help_three };
    private int[] altGuideImages = new int[] {
            R.drawable.help_one, R.drawable.help_two,
            R.drawable.help_three };
    /** 传给适配器的结束方式，默认为0 */
    private int sourceType = 0;
    /** 为true时使用另一组引导图，且结束时不做首次进入标记与跳转 */
    private boolean fromSettings = false;

    private GestureDetector gestureDetector;
    private ViewPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the status bar flag is in place
        // before any content is set.
        WindowFlags.setTranslucentStatusBar(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        ArrayList helpParams = IntentFactory.readHelpExtras(getIntent());
        // The casts need an Integer at index 0 and a Boolean at index 1. Any other shape throws
        // here.
        sourceType = (Integer) helpParams.get(0);
        fromSettings = (Boolean) helpParams.get(1);

        // initPages must run first, because initIndicators sizes its array from the pages list.
        initPages();
        initIndicators();
    }

    /**
     * 初始化引导小圆点
     */
    private void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        // One dot per page, including the final inflated page, so three images give four dots.
        indicators = new ImageView[pages.size()];

        for (int i = 0; i < pages.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setPadding(WidgetUtils.dip2px(this, 10.0F), WidgetUtils.dip2px(this, 2.0F),
                    WidgetUtils.dip2px(this, 10.0F), WidgetUtils.dip2px(this, 2.0F));
            imageView.setClickable(true);
            // Only the first dot starts with the selected icon.
            imageView.setImageResource((i == 0) ? R.drawable.guide_indic_selected_icon : R.drawable.guide_indic_unselected_icon);
            imageView.setLayoutParams(layoutParams);
            ll.addView(imageView);
            indicators[i] = imageView;

            // Every dot is enabled here and only the first is then disabled. selectIndicator swaps
            // icons but never changes the enabled state.
            indicators[i].setEnabled(true);
        }

        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }


    /**
     * 加载引导页面内容
     */
    private void initPages() {
        // This activity is the OnGestureListener, so flings reach onFling below.
        gestureDetector = new GestureDetector(this);//手势事件处理类对象

        // 初始化引导页面列表
        pages = new ArrayList();
        LayoutInflater inflater = LayoutInflater.from(this);


        // 创建PagerAdapter实例
        pagerAdapter = new ViewPagerAdapter(pages, this);
        // Copies the value read in onCreate. That value must be set before this point, which the
        // order in onCreate ensures.
        pagerAdapter.finishMode = sourceType;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //确定是哪个引导页面
        int[] gi = guideImages;
        // fromSettings selects the alternate image set.
        if (fromSettings)
            gi = altGuideImages;

        // 初始化引导图片列表
        for (int im : gi) {
            ImageView iv = null;
            {
                // Each image is wrapped in a horizontal LinearLayout that fills the page, and the
                // image is center-cropped to fill it.
                LinearLayout l1 = new LinearLayout(this);
                l1.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
                LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                l1.setOrientation(LinearLayout.HORIZONTAL);
                iv = new ImageView(this);
                iv.setLayoutParams(lp3);
                iv.setImageResource(im);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                l1.addView(iv);
                pages.add(l1);
            }
        }
        // The last page comes from guide_lastloading. It must contain img_bg, used just below, and
        // iv_start_weibo, used by the adapter.
        View view = inflater.inflate(R.layout.guide_lastloading, null);
        pages.add(view);


        // pages.size() - 1 is the inflated page just added, for example index 3 of 4.
        ImageView iv = (ImageView) ((View) pages.get(pages.size() - 1)).findViewById(R.id.img_bg);
        iv.setImageResource(R.drawable.help_four);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);


        // 设置适配器数据
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // 设置VIewPager的监听
        viewPager.setOnPageChangeListener(this);
        // 设置触摸监听，交给手势处理
        viewPager.setOnTouchListener(this);
    }

    /** 设置底部小圆点状态 */
    private void selectIndicator(int position) {
        // Out-of-range positions and the already selected position are ignored. With four pages,
        // position 4 or -1 does nothing.
        if (position < 0 || position > pages.size() - 1
                || currentPage == position) {
            return;
        }
        // The new dot is marked first, the old one cleared, and only then is currentPage moved, so
        // the old index is still available for the clear.
        indicators[position]
                .setImageResource(R.drawable.guide_indic_selected_icon);
        indicators[currentPage]
                .setImageResource(R.drawable.guide_indic_unselected_icon);
        currentPage = position;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        // 推向左边
        if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {
            // 是最后一个引导页面时结束引导
            if (currentPage == pages.size() - 1) {
                // Opened from settings, the guide just closes, with no preference write and no
                // navigation.
                if (!fromSettings) {
                    ViewPagerAdapter.markFirstInDone(this);
                    startActivity(IntentFactory.newLogoutIntent(this));
                }
                // 用户引导界面完成，关闭
                finish();
            }
        }
        // 推向右边
        else if (e2.getX() - e1.getX() > 50) {
            if (Math.abs(velocityX) > 0) {
            }
        }
        // Returns false so the gesture is not consumed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // 已滑过最后一个引导页面时结束引导
        if (position == pages.size()) {
            if (!fromSettings) {
                ViewPagerAdapter.markFirstInDone(this);
                startActivity(IntentFactory.newLogoutIntent(this));
            }
            // 用户引导界面完成，关闭
            finish();
        }

    }

    @Override
    public void onPageSelected(int position) {
        // The pager reports the newly selected page, and the dots follow it.
        selectIndicator(position);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    @Override
    public void onPageScrollStateChanged(int state) {}

    public static class ViewPagerAdapter extends PagerAdapter {

        /**
         * This is the same list object the activity fills, not a copy.
         */
        private List views;
        /**
         * 持有当前的activity用于结束了操作后的finish
         */
        public Activity activity;
        /**
         * 结束处理方式：1=标记已引导并跳转，0=直接finish
         */
        public int finishMode;

        public ViewPagerAdapter(List views, Activity activity) {
            this.views = views;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // A null list is treated as zero pages.
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) views.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView((View) views.get(position), 0);
            // Only the last page wires its start button. The button is looked up through the
            // container, and the listener is set again each time that page is instantiated.
            if (position == views.size() - 1) {
                Button mStartWeiboImageButton = (Button) container
                        .findViewById(R.id.iv_start_weibo);
                mStartWeiboImageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // finishMode 1 records the guide as done and navigates, 0 just finishes,
                        // and any other value makes the button do nothing.
                        if (finishMode == 1) {
                            //设置已经引导
                            markFirstInDone(activity);
                            jumpToMain();
                        } else if (finishMode == 0) {
                            // 结束本activity
                            activity.finish();
                        }
                    }
                });
            }
            // The page view itself is the key object, which matches the identity check in
            // isViewFromObject.
            return views.get(position);
        }

        private void jumpToMain() {
            activity.startActivity(IntentFactory.newLogoutIntent(activity));
            // 结束本activity
            activity.finish();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState below has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * 将首次进入标记设为false
         */
        public static void markFirstInDone(Context context) {
            // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the flag is stored before
            // the caller navigates away.
            SharedPreferences settings = context.getSharedPreferences("first_pref", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstIn", false);
            editor.commit();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
