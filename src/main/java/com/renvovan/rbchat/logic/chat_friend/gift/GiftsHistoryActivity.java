/*
 * Shows each built-in gift as one plain text row: its name and price, then the text sent with it.
 */
package com.renvovan.rbchat.logic.chat_friend.gift;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物一览：可赠送的礼物及其价格与话语.
 */
public class GiftsHistoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // Passing true makes the provider fill the shared list first if it is still empty. Each
        // row reads name, two spaces, price, a line break and the dialogue, for example "鲜花  10"
        // over "送你一朵花，祝你天天开心！".
        for (Gift g : GiftsProvider.getInstance().getGiftsMeta(true).getGifts())
            rows.add(g.getGift_name() + "  " + g.getPrice() + "\n" + g.getRes_dialogue());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
