/*
 * Shows the face list as swipeable pages of 27 cells, each a seven-column GridView, with one
 * indicator dot per page. initData loads the list from the IM manager into a static field shared
 * by all instances and pads it to whole pages, and initView needs that list to be filled first.
 * initView then cuts the list into per-page sublists, sends each grid's clicks to the listener set
 * through setOperationListener, and hands the prebuilt grids to FacePagerAdapter.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eva.android.widget.AFragment;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import face.FaceGridAdapter;

import java.util.List;

/**
 * 表情页fragment.
 * 注意：修改此类后，请进行充分的功能测试，以免因BUG而导致聊天功能不可用！
 *
 */
public class EmojiPageFragment extends AFragment {
    /**
     * 一页中的表情个数
     */
    private static final int facePageSize = 27;
    /**
     * Static, so every instance and getFaceCount see the last list loaded, padding entries
     * included.
     */
    private static List faceList = null;
    private Activity activity;
    private ViewPager facePager;
    private LinearLayout pointLayout;
    private GridView[] gridViews;
    private RadioButton[] indicators;
    private FaceBoardView.FaceOperationListener operationListener;

    /**
     * 将表情源始列表对象保证其刚好是整页的倍数，不够整页的不足部分添加空元素
     */
    private static void fillToPageSize() {
        if (faceList.size() % facePageSize != 0) {
            // Example: 100 faces leave 100 % 27 = 19 on the last page, so 27 - 19 = 8 empty
            // entries are added, giving 108 and four full pages; an empty list or one already a
            // multiple of 27 is left as is.
            int needFakeOneNum = facePageSize - (faceList.size() - facePageSize * (faceList.size() / facePageSize));

            for (int i = 0; i < needFakeOneNum; i++) {
                FaceEntity ent = new FaceEntity("", "", null);
                faceList.add(ent);
            }
        }
    }

    /**
     * Counts padding entries too, and needs initData to have loaded the list first.
     */
    public static int getFaceCount() {
        return faceList.size();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.chatting_face_emojipage_fragment, null);
    }

    @Override
    protected void initData() {
        super.initData();

        // 取得全部表情
        faceList = MyApplication.getInstance().getImManager().getFaceProvider().getFaceList();

        fillToPageSize();

    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        facePager = rootView.findViewById(R.id.frag_pager_face);
        pointLayout = rootView.findViewById(R.id.frag_point);
        //-- 自适应屏幕 begin
        DisplayMetrics dm = rootView.getContext().getResources().getDisplayMetrics();
        int screenH = dm.heightPixels;
        int screenW = dm.widthPixels;
        // Leaves room for four rows of cells, each at most 120 px and at most a seventh of the
        // screen width, plus 15 px. Example: 1080 px wide gives min(120, 154) * 4 + 15 = 495; 720
        // px gives 102 * 4 + 15 = 423.
        int faceViewH = Math.min(120, screenW / 7) * 4 + 15;
        System.out.println("\u8868\u60c5\u9875\u9762\u5c3a\u5bf8(\u50cf\u7d20), \u624b\u673a\u5c4f\u5e55=" + screenH + "*" + screenW + ", \u8868\u60c5\u9875\u9762\u9ad8\u5ea6=" + faceViewH);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, faceViewH);
        facePager.setLayoutParams(lp);
        //-- 自适应屏幕 end

        facePager.setPadding(0, 15, 0, 0);

        // 总页数，最后一页不满时也算一页
        int pageCount = faceList.size() / 27 + (faceList.size() % 27 == 0 ? 0 : 1);
        // After padding the size is a multiple of 27, so the remainder term adds nothing and
        // pageCount is size / 27.
        gridViews = new GridView[pageCount];  // gridViews数量就是总共页码

        // 总共页码（用于实现点点效果用）
        indicators = new RadioButton[pageCount];

        for (int page = 0; page < pageCount; page++) {
            //--- 一页的表情源始列表
            final int s = page * facePageSize;
            final int e = s + facePageSize;
            // The end is clamped to the list size so subList never runs past the list.
            final List items = faceList.subList(s, e > faceList.size() ? faceList.size() : e);

            GridView gridView = new GridView(activity);
            // The page number kept as tag is read back in the click handler to compute the
            // absolute index.
            gridView.setTag(page);
            // The adapter also gets s, the offset of this page's first entry in the full list.
            FaceGridAdapter adapter = new FaceGridAdapter(gridView.getContext(), items, s);
            gridView.setNumColumns(7);//设置每行列数
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);// 取消gridview默认的黑色背景
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);// 不要滚动条
            gridView.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams lp_Grid = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            gridView.setLayoutParams(lp_Grid);

            gridView.setAdapter(adapter);
            // 表情GridView中的点击事件在这里处理
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // 真实表情列表在faceList中的绝对索引
                    int absFaceIdx = ((Integer) parent.getTag()) * facePageSize + position;
                    int realFaceSize = faceList.size();

                    // Since the list is padded, an absolute index at or past the size can only
                    // come from a position of 27 or more, past the page's 27 entries; such a click
                    // and position 27 itself are handled as delete.
                    if (position == facePageSize || absFaceIdx >= realFaceSize) // 如果是每页的最后一个图片（即：表情的删除按钮）
                    {
                        if (operationListener != null)
                            operationListener.onDeleteClick();
                    } else  // 否则是表情列表中的表情
                    {
                        FaceEntity ent = (FaceEntity) items.get(position);
                        // Entries whose description is empty trigger no callback.
                        if (!TextUtils.isEmpty(ent.getDesc())) {
                            if (operationListener != null)
                                operationListener.onFaceSelected(ent);
                        }
                    }
                }

            });
            gridViews[page] = gridView;

            //表情的指示器（即"点点"）
            RadioButton rb = new RadioButton(activity);
            rb.setBackgroundResource(R.drawable.selector_chat_face_pager_indicator);
            // Dots are 5 dp squares, each after the first separated by a 6 dp left margin; only
            // the first starts checked.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    WidgetUtils.dip2px(activity, 5), WidgetUtils.dip2px(activity, 5));
            if (page != 0) {
                layoutParams.leftMargin = WidgetUtils.dip2px(activity, 6);
            }
            pointLayout.addView(rb, layoutParams);
            if (page == 0)
                rb.setChecked(true);
            indicators[page] = rb;
        }

        // 装载GridView的表情页
        FacePagerAdapter facePagerAdapter = new FacePagerAdapter(gridViews);
        facePager.setAdapter(facePagerAdapter);
        // 滚动监听的回调
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // 指引小点处理
                indicators[page].setChecked(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 不处理这些事件
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 不处理这些事件
            }
        });
    }

    /**
     * 本Panel的操作监听器.
     *
     * @param operationListener
     */
    public void setOperationListener(FaceBoardView.FaceOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Pages are the grids built in initView; the adapter only attaches and detaches them, so each
     * page keeps its GridView and adapter across swipes.
     */
    public static class FacePagerAdapter extends PagerAdapter {
        private final GridView[] views;

        public FacePagerAdapter(GridView[] views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            pager.removeView(views[position]);
        }

        @Override
        public int getCount() {
            return views.length;
        }

        /**
         * 这个方法用来实例化页卡
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pager = (ViewPager) container;
            pager.addView(views[position]);
            return views[position];
        }

        // 判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return arg0 == arg1;
        }
    }
}
