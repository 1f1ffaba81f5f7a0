/*
 * Popup that shows gifts in a four-column grid and, when an item is tapped, passes that gift's
 * ident for one friend to MessageSender. Callers must run initData, or onResultReceived, which
 * calls it, before refresh; refresh draws nothing while the gift list is unset. The forGet flag,
 * fixed at construction, chooses which MessageSender call a tap makes, and the popup dismisses
 * itself afterwards.
 */
package com.renvovan.rbchat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;

import app.chat2.MessageSender;

/**
 * 礼物面板：列出可赠送的礼物，点一个即把它送给好友（forGet为true时改为向好友索要）.
 */
public class GiftDialog extends PopupWindow {
    private final boolean forGet;
    private final Activity activity;
    private final String friendUid;
    private final GridLayout grid;
    private GiftsMeta giftsMeta = null;

    public GiftDialog(boolean forGet, Activity activity, String friendUid) {
        super(activity);
        this.forGet = forGet;
        this.activity = activity;
        this.friendUid = friendUid;
        grid = new GridLayout(activity);
        grid.setColumnCount(4);
        grid.setBackgroundColor(Color.WHITE);
        setContentView(grid);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // The transparent background, together with focusable and outside-touchable, lets a tap
        // outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void initData() {
        giftsMeta = GiftsProvider.getInstance().getGiftsMeta(true);
    }

    /** 按礼物列表重建面板. */
    public void refresh() {
        // All items are removed first, so repeated calls rebuild the grid instead of appending to
        // it.
        grid.removeAllViews();
        if (giftsMeta == null)
            return;
        // Converts 8 dp to pixels: a density of 2.0 gives 16 px of padding.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        for (final Gift g : giftsMeta.getGifts()) {
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(activity);
            GiftsMeta.showGiftDrawable(activity, icon, g.getRes_drawable_id());
            item.addView(icon);
            TextView name = new TextView(activity);
            name.setText(g.getGift_name() + "(" + g.getPrice() + ")");
            item.addView(name);
            item.setOnClickListener(v -> onGiftClicked(g));
            // Width 0 combined with a column weight of 1 splits the row evenly, so each cell gets
            // a quarter of the popup width.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            grid.addView(item, lp);
        }
    }

    /** 从其它界面返回后刷新礼物列表. */
    public void onResultReceived() {
        initData();
        refresh();
    }

    public void release() {
        dismiss();
    }

    private void onGiftClicked(Gift g) {
        if (forGet)
            MessageSender.sendGiftForGet(activity, friendUid, g.getGift_ident(), null);
        else
            MessageSender.sendGiftForSend(activity, friendUid, g.getGift_ident(), null);
        // The popup closes as soon as the send call returns.
        dismiss();
    }
}
