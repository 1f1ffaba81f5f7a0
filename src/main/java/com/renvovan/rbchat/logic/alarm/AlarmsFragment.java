/*
 * Shows the conversation list held by the app's AlarmsProvider in a ListView with a search header,
 * and routes taps by item type. loadData registers an observer on the shared list, triggers a
 * one-time load and copies the list into the adapter. Later changes repeat that copy on the UI
 * thread, and onDestroyView unregisters the observer. Long presses on chat items offer pinning or
 * deletion, both handed to the provider. The static helpers openSingleChat, openGroupChat and
 * createAlarm can also be called from other screens.
 */
package com.renvovan.rbchat.logic.alarm;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.lanbevex.compose.pages.sign.main.SignMainActivity;
import com.lanbevex.module_sign.activity.sign.out.OutSignTdtActivity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.msgReview.MsgReviewSelectActivity;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivity;

import java.util.ArrayList;
import java.util.Observer;

import alarm.AlarmItem;
import app.image.IntentFactory;

/**
 * 主界面【消息】Tab：首页会话列表（点击进入聊天或功能入口，长按置顶或删除），列表头是搜索入口。
 */
public class AlarmsFragment extends BaseFragment {
    /**
     * Null until initViews runs. onAlarmsChanged checks it so that a change arriving earlier is
     * ignored.
     */
    private ArrayAdapter<AlarmItem> adapter = null;
    /**
     * Kept in a field so that the same instance can be removed from the list in onDestroyView.
     */
    private final Observer alarmsObserver = (observable, o) -> onAlarmsChanged();

    private static AlarmsProvider alarms() {
        return MyApplication.getInstance().getImManager().getAlarmsProvider();
    }

    /**
     * 首页固定功能入口（考勤打卡、外勤签到等）的会话项.
     */
    public static AlarmItem createAlarm(int alarmType, String title) {
        AlarmItem a = new AlarmItem();
        a.setType(alarmType);
        // The uid is the type as text, so type 14 gets uid "14". This gives each fixed entry a
        // distinct key.
        a.setUid(String.valueOf(alarmType));
        a.setTitle(title);
        a.setContentPreview("");
        a.setUnreadCount("0");
        a.setAlwaysTop(true);
        return a;
    }

    /**
     * 打开与某用户的聊天：好友进入好友聊天，否则进入临时聊天；fingerprint不为null时高亮该消息.
     */
    public static void openSingleChat(Context c, String uid, String nickname, String fingerprint) {
        // Membership of uid in the cache provider decides between friend chat and temporary chat.
        // Only the temporary-chat intent carries the nickname.
        Intent intent = MyApplication.getInstance().getImManager().getCacheProvider().containsUid(uid)
                ? IntentFactory.newFriendChattingIntent(c, uid)
                : IntentFactory.newTempChattingIntent(c, uid, nickname);
        if (fingerprint != null)
            intent.putExtra("__highlight_msg_fp__", fingerprint);
        c.startActivity(intent);
    }

    /**
     * 打开群聊；group为null时从群缓存中取群名；fingerprint不为null时高亮该消息.
     */
    public static void openGroupChat(Context c, String gid, GroupEntity group, String fingerprint) {
        if (group == null)
            group = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid);
        // If the cache has no such group either, the chat opens with a null name.
        Intent intent = IntentFactory.newGroupChattingIntent(c, gid, group == null ? null : group.getG_name());
        if (fingerprint != null)
            intent.putExtra("__highlight_msg_fp__", fingerprint);
        c.startActivity(intent);
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        Context c = inflater.getContext();
        ListView listView = new ListView(c);
        TextView searchEntry = new TextView(c);
        int pad = WidgetUtils.dip2px(c, 12);
        searchEntry.setPadding(pad, pad, pad, pad);
        searchEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        searchEntry.setText("搜索");
        searchEntry.setOnClickListener(v -> startActivity(new Intent(c, SearchMainActivity.class)));
        listView.addHeaderView(searchEntry);
        // simple_list_item_2 supplies text1 and text2. super.getView binds text1 from toString,
        // and the override then replaces both texts.
        adapter = new ArrayAdapter<AlarmItem>(c, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                AlarmItem a = getItem(position);
                // For example, a pinned item titled Team with unread "3" shows "[置顶] Team (3)".
                // Unread "0", or text that does not parse, shows no count.
                int unread = parseCount(a.getUnreadCount());
                ((TextView) v.findViewById(android.R.id.text1)).setText((a.isAlwaysTop() ? "[置顶] " : "")
                        + a.getTitle() + (unread > 0 ? " (" + unread + ")" : ""));
                ((TextView) v.findViewById(android.R.id.text2)).setText(a.getContentPreview());
                return v;
            }
        };
        listView.setAdapter(adapter);
        // Tapping the search header gives position 0 and index -1, which the range check in
        // onAlarmClicked ignores.
        listView.setOnItemClickListener((parent, view, position, id) -> onAlarmClicked(position - listView.getHeaderViewsCount()));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onAlarmLongClicked(position - listView.getHeaderViewsCount()));
        return listView;
    }

    private static int parseCount(String s) {
        try {
            // null and non-numeric text both count as 0.
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void loadData() {
        // The observer is added before the load so that changes made during loadDatasOnce are not
        // missed. The direct call afterwards shows whatever the list already holds.
        alarms().getAlarmList().addObserver(alarmsObserver);
        alarms().loadDatasOnce();
        onAlarmsChanged();
    }

    private void onAlarmsChanged() {
        if (getActivity() == null)
            return;
        // Observer callbacks can arrive on any thread, so the adapter is only changed on the UI
        // thread.
        getActivity().runOnUiThread(() -> {
            if (adapter == null)
                return;
            // The adapter holds its own list. clear followed by addAll refills it with the
            // provider's current items.
            adapter.clear();
            adapter.addAll(alarms().getAlarmList().getDataList());
        });
    }

    private void onAlarmClicked(int index) {
        if (index < 0 || index >= adapter.getCount())
            return;
        AlarmItem a = adapter.getItem(index);
        Context c = getContext();
        // Types 4, 8 and 9 are the chat items that the long press also handles. The other listed
        // types open fixed screens, and unknown types do nothing.
        switch (a.getType()) {
            case 4:
                openSingleChat(c, a.getUid(), a.getTitle(), null);
                break;
            case 8:
                startActivity(IntentFactory.newTempChattingIntent(c, a.getUid(), a.getTitle()));
                break;
            case 9:
                openGroupChat(c, a.getUid(), null, null);
                break;
            case 1:
                startActivity(IntentFactory.newFriendsReqListIntent(c));
                break;
            case 12:
                startActivity(WebViewActivity.createIntent(c, AppConfig.workFlowPageUrl, a.getTitle(), false));
                break;
            case 14:
                startActivity(new Intent(c, SignMainActivity.class));
                break;
            case 15:
                startActivity(OutSignTdtActivity.newIntent(c));
                break;
            case 16:
                startActivity(new Intent(c, MsgReviewSelectActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 聊天类会话可置顶/取消置顶或删除.
     */
    private boolean onAlarmLongClicked(int index) {
        if (index < 0 || index >= adapter.getCount())
            return false;
        AlarmItem a = adapter.getItem(index);
        // Only chat types 4, 8 and 9 get the menu. Returning false leaves the long press
        // unconsumed for other types.
        if (a.getType() != 4 && a.getType() != 8 && a.getType() != 9)
            return false;
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{a.isAlwaysTop() ? "取消置顶" : "置顶", "删除"}, (d, which) -> {
                    if (which == 0)
                        alarms().setAlwaysTopRemote(getContext(), !a.isAlwaysTop(), a);
                    else {
                        // The item is looked up again by type and uid because the provider list
                        // may have changed while the dialog was open. A missing item is skipped.
                        int location = alarms().indexOfAlarm(a.getType(), a.getUid());
                        if (location >= 0)
                            alarms().deleteAlarmAt(getContext(), location, true);
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onDestroyView() {
        alarms().getAlarmList().deleteObserver(alarmsObserver);
        super.onDestroyView();
    }
}
