package com.renvovan.rbchat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.lanbevex.compose.pages.share.model.ShareBean;
import com.lanbevex.compose.pages.share.type.ShareTypeActivity;
import com.eva.android.widget.ViewPager4Fixed;
import com.eva.android.widget.WidgetUtils;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarView;
import com.umeng.message.PushAgent;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rbchat.logic.circle.CircleFragment;
import com.renvovan.rbchat.logic.contact.FriendListFragment;
import com.renvovan.rbchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rbchat.logic.index.IndexFragment;
import com.renvovan.rbchat.logic.main.mainimpl.AbstractMainActivity;
import com.renvovan.rbchat.logic.main.mainimpl.MainFragmentPagerAdapter;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;
import com.renvovan.rbchat.logic.web3.WebFragment3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appkit.StorageUtils;

import launcherbadge.BadgeNotifier;
import navigation.MyPageNavigator;

import maintabs.CircleHelper;
import maintabs.FriendsHelper;
import maintabs.MallHelper;
import maintabs.MyHelper;
import maintabs.TitleBarHelper;
import maintabs.UnreadBadge;

/**
 * App主界面（容器）。
 */
public class MainActivity extends AbstractMainActivity {
    private final static String TAG = MainActivity.class.getSimpleName();
    private BottomNavigationView bottomNavigationView;
    private ViewPager4Fixed contentViewPager;
    private List fragments = new ArrayList(5);
    private UnreadBadge alarmsBadgeHolder = null;
    private UnreadBadge friendsBadgeHolder = null;
    private AlarmsFragment alarmsFragment = null;
    private FriendListFragment friendListFragment = null;
    private IndexFragment indexFragment = null;
    private CircleFragment circleFragment = null;
    private WebFragment3 webFragment = null;
    private GroupsFragment groupsFragment = null;
    private TitleBarHelper titleBarHelper = null;
    private FriendsHelper friendsHelper = null;
    private MallHelper mallHelper = null;
    private MyHelper myHelper = null;
    private CircleHelper circleHelper = null;
    private AlarmsViewModel alarmsViewModel = null;
    private FriendsReqViewModel friendsReqViewModel = null;
    private boolean hasCircleTab = false;
    /** 来自外部应用分享的数据，将传给{@link ShareTypeActivity} */
    private ShareBean shareBean = null;

    private boolean isAlarmsTabSelected() {
        return contentViewPager != null && contentViewPager.getCurrentItem() == 0;
    }

    private boolean isFriendsTabSelected() {
        return contentViewPager != null && isFriendsPosition(contentViewPager.getCurrentItem());
    }

    private boolean isFriendsPosition(int position) {
        return position == 1;
    }

    private boolean isGroupsTabSelected() {
        return contentViewPager != null && contentViewPager.getCurrentItem() == 2;
    }

    private boolean isMallTabSelected() {
        return contentViewPager != null && contentViewPager.getCurrentItem() == 3;
    }

    private boolean isMyTabSelected() {
        return contentViewPager != null && contentViewPager.getCurrentItem() == 4;
    }

    /**
     * 初始化需要的ViewModel等
     */
    private void initViewModels() {
        //--------------------------------------------------------------------------------------------- ViewModel 处理
        Log.i(TAG, "@@@@4【AlarmsViewModel】MainActivity中的initLiveDataObserver，被调用了？？？？？？");
        // 创建ViewModel用于存放或获得界面相关数据
        alarmsViewModel = new ViewModelProvider(this).get(AlarmsViewModel.class);
        // 联系人请求
        friendsReqViewModel = new ViewModelProvider(this).get(FriendsReqViewModel.class);

        // 观察者，用于当AlarmsViewModel中的getAlarmsLiveData()数据变化时的回调
        alarmsViewModel.getAlarmsLiveData().observe(this, integer -> onAlarmsChanged(integer));
        // 观察者，用于当AlarmsViewModel中的getAlarmsUnreadLoadedLiveData()数据变化时的回调
        alarmsViewModel.getAlarmsUnreadLoadedLiveData().observe(this, integer -> onAlarmsUnreadLoaded(integer));
        // 联系人请求
        friendsReqViewModel.getUnreadCountChangedLiveData().observe(this, online -> onFriendReqCountChanged(online));
    }

    /**
     * 标题栏位点击事件处理
     */
    private void onTitleClicked(View v) {
        if(isMyTabSelected()) {
            MyPageNavigator.open(this);
        }
    }

    /**
     * 消息列表变化了会回调通知到此处
     */
    private void onAlarmsChanged(List value) {
        Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash="+alarmsViewModel.hashCode());
        // 触发消息列表未读数量的重新加载
        alarmsViewModel.reload();
    }

    private void onAlarmsUnreadLoaded(Integer value) {
        Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4Alarms.getAlarmsUnreadLoadedLiveData("+value+")观察者被通知了，viewModel4Alarms.hash="+alarmsViewModel.hashCode());
        updateAlarmsBadge(value.intValue());
    }

    private void onFriendReqCountChanged(Integer value) {
        Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4FriendReq.getUnreadCountChangedLiveData("+value+")观察者被通知了，viewModel4Alarms.hash="+alarmsViewModel.hashCode());
        updateFriendsBadge(value.intValue());
    }

    private void updateFriendsBadge(int count) {
        if (friendsBadgeHolder == null) {
            BottomNavigationMenuView navMenu = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
            BottomNavigationItemView navItem = (BottomNavigationItemView) navMenu.getChildAt(1);
            friendsBadgeHolder = new UnreadBadge(this, navItem);
            navItem.addView(friendsBadgeHolder.getView());
        }

        if (count > 0) {
            friendsBadgeHolder.setCount(count);
        } else {
            friendsBadgeHolder.setCount(0);
        }
    }

    private void updateAlarmsBadge(int count) {
        if (alarmsBadgeHolder == null) {
            BottomNavigationMenuView navMenu = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
            BottomNavigationItemView navItem = (BottomNavigationItemView) navMenu.getChildAt(0);
            alarmsBadgeHolder = new UnreadBadge(this, navItem);
            navItem.addView(alarmsBadgeHolder.getView());
        }

        if (count > 0) {
            alarmsBadgeHolder.setCount(count);
            BadgeNotifier.show(this, count);
        } else {
            alarmsBadgeHolder.setCount(0);
            BadgeNotifier.clear(this);
        }
        updateTitleCount(count);
    }

    /**
     * 刷新【消息】标题中的未读数
     */
    private void refreshNewsTitle() {
        int cnt = MyApplication.getInstance().getImManager().getAlarmsProvider().getTotalUnreadCount();
        updateTitleCount(cnt);
    }

    private void updateTitleCount(int count) {
        String title = getResString(R.string.portal_activity_news);
        if (count > 0) {
            title += " (" + count + ")";
        }

        // title是否显示未读数，取决于当前选中的TAB是否是【消息】，是才显示
        boolean isAlarmTabSelected = isAlarmsTabSelected();
        if (isAlarmTabSelected) {
            setTitle(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isAlarmsTabSelected()) {
            if (alarmsFragment != null) {
                alarmsFragment.handleTouch(ev);
            }
        } else if(isGroupsTabSelected()){
            if (indexFragment != null) {
                indexFragment.handleTouch(ev);
            }
        } else if(isMallTabSelected()){
            if (circleFragment != null) {
                circleFragment.handleTouch(ev);
            }
        } else if(isMyTabSelected()){
            if (webFragment != null) {
                webFragment.handleTouch(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreateExtra(Bundle savedInstanceState) {
        super.onCreateExtra(savedInstanceState);

        // 1. 初始化需要的ViewModel等
        initViewModels();
        // 2. 推送统计：应用启动
        PushAgent.getInstance(this).onAppStart();
        // 3. 标识主界面正在显示
        StorageUtils.networkErrorShown = true;
    }

    @Override
    public void onBackPressed() {
        // 网页类Tab先尝试页面内返回
        if (isMallTabSelected()) {
            if(!circleFragment.goBack()) {
                super.onBackPressed();
            }
        } else if(isGroupsTabSelected()){
            if(!indexFragment.goBack()) {
                super.onBackPressed();
            }
        } else if(isMyTabSelected()){
            if(!webFragment.goBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 标识主界面不再显示
        StorageUtils.networkErrorShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查有否消息未读
        if(alarmsViewModel != null)
            alarmsViewModel.reload();
        if(friendsReqViewModel != null)
            friendsReqViewModel.refresh();
    }

    @Override
    protected void openSharePage() {
        if(shareBean!=null && shareBean.getFilePaths() != null) {
            // 跳转到来自外部其他应用的Share分享
            Intent intent = new Intent(getActivityContext(), ShareTypeActivity.class);
            intent.putExtra("__shareBean__", shareBean);
            startActivity(intent);
        }
    }

    @Override
    protected void readShareBean() {
        // 来自外部应用分享过来的数据
        shareBean = (ShareBean) getIntent().getSerializableExtra("__shareBean__");
    }

    @Override
    protected void bindTitleClick() {
        // 标题文本区域被点击监听器
        getTitleBar().getTitleLayout().setOnClickListener(v -> onTitleClicked(v));
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 配置是否显示朋友圈Tab
        if(hasCircleTab = MyApplication.getInstance().getImManager().circleEnabled) {
            // 设置标题栏
            titleBarId = R.id.main_activity_titleBar;
            setContentView(R.layout.main_activity);
        } else {
            // 设置标题栏
            titleBarId = R.id.main_activity_titleBar_no_circle;
            setContentView(R.layout.main_activity_no_circle);
        }
        // 显示标题
        showTitleBar = true;
        // 隐藏返回按钮
        getTitleBar().setLeftBackButtonVisible(false);

        bottomNavigationView = (BottomNavigationView) this.findViewById(R.id.bottomNavigationView);
        contentViewPager = (ViewPager4Fixed) this.findViewById(R.id.contentViewPager);

        fragments.add(alarmsFragment = new AlarmsFragment());
        fragments.add(friendListFragment = new FriendListFragment());
        fragments.add(indexFragment = new IndexFragment());
        fragments.add(circleFragment = new CircleFragment());
        fragments.add(webFragment = new WebFragment3());

        contentViewPager.setOffscreenPageLimit(4);
        contentViewPager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        contentViewPager.addOnPageChangeListener(new TabPageListener());
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setOnItemSelectedListener(new NavItemSelectedListener());

        // 提升显示效果，调整图标大小和距上的间距边距
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        NavigationBarItemView view = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(hasCircleTab?4:3);
        if(view != null) {
            view.setIconSize(com.blankj.utilcode.util.ConvertUtils.dp2px(30f));
            view.setItemPaddingTop(com.blankj.utilcode.util.ConvertUtils.dp2px(5f));
        }

        List<Integer> navItemsIds = hasCircleTab?
                Arrays.asList(R.id.main_bottom_nav_alarms, R.id.main_bottom_nav_friends, R.id.main_bottom_nav_groups, R.id.main_bottom_nav_mall, R.id.main_bottom_nav_my):
                Arrays.asList(R.id.main_bottom_nav_alarms, R.id.main_bottom_nav_friends, R.id.main_bottom_nav_groups, R.id.main_bottom_nav_my);
        WidgetUtils.setupNavItems(bottomNavigationView, navItemsIds);

        titleBarHelper = new TitleBarHelper(this);
        friendsHelper = new FriendsHelper(this, friendListFragment);
        myHelper = new MyHelper(this);
        circleHelper = new CircleHelper(this);

        titleBarHelper.refresh();
    }

    private class TabPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
          if (isFriendsPosition(i)) {
            friendListFragment.pauseRefresh();
          }
        }

        @Override
        public void onPageSelected(int i) {
            if (isAlarmsTabSelected()) {
                bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_alarms);
                titleBarHelper.refresh();
                // 标题栏：重置标题
                setTitle(R.string.portal_activity_news);
                // 标题栏：刷新未读消息数
                refreshNewsTitle();
            } else if (isFriendsTabSelected()) {
                bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_friends);
                friendsHelper.refresh();
                setTitle(R.string.portal_activity_partner);
            } else if (isGroupsTabSelected()) {
                bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_groups);
            } else if (isMallTabSelected()) {
                bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_mall);
            } else if (isMyTabSelected()) {
                bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_my);
            } else {
                Log.e(TAG,"无效的position="+i);
            }

            boolean isFriendsTabSelected = isFriendsTabSelected();
            friendListFragment.setRefreshEnabled(isFriendsTabSelected);

            if (isMallTabSelected() || isGroupsTabSelected() || isMyTabSelected()) {
                contentViewPager.setCanScroll(false);
                // 隐藏标题栏
                getTitleBar().setVisibility(View.GONE);
            } else {
                contentViewPager.setCanScroll(true);
                // 显示标题栏
                getTitleBar().setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {
            friendListFragment.setRefreshEnabled(i == ViewPager.SCROLL_STATE_IDLE);
        }
    }

    private class NavItemSelectedListener implements NavigationBarView.OnItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Log.i("AAAAA", "【111-1】bottomNavigationView.setOnItemSelectedListener中，选中的item.getItemId()="+item.getItemId() +", bottomNavigationView.getSelectedItemId()?" + bottomNavigationView.getSelectedItemId());
            switch (item.getItemId()) {
                case R.id.main_bottom_nav_alarms:
                    contentViewPager.setCurrentItem(0, false);
                    break;
                case R.id.main_bottom_nav_friends:
                    contentViewPager.setCurrentItem(1, false);
                    break;
                case R.id.main_bottom_nav_groups:
                    contentViewPager.setCurrentItem(2, false);
                    break;
                case R.id.main_bottom_nav_mall:
                    contentViewPager.setCurrentItem(3, false);
                    break;
                case R.id.main_bottom_nav_my:
                    contentViewPager.setCurrentItem(4, false);
                    break;
            }
            return true;
        }
    }
}
