/*
 * Pops up a floating menu at a given screen point for an image URL, with a single save entry that
 * saves the image through DialogUtils when tapped.
 */
package app.chat.ui;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.lanbevex.compose.utils.DialogUtils;
import com.lanbevex.yzn_pro.R;
import com.noober.floatmenu.FloatMenu;

import java.util.ArrayList;

import params.Settings;

public abstract class ImageMenu {
    private static void onMenuItemClick(ArrayList<Settings> list, String url, Activity activity, View v, int position){
        Settings item = list.get(position);

        if(item != null){
            // The count doubles as the item's identifier, so only an item with count 1 saves; any
            // other item is ignored.
            if(item.getCount() == 1){
                DialogUtils.saveImage(url, activity);
            }
        }
    }

    public static void showImageMenu(Activity activity, Point point, String url){
        ArrayList<Settings> list = new ArrayList<>();
        list.add(new Settings().setLabel("保存图片").setCount(1/*用来标识点击的是哪个菜单项*/).setPriority(R.drawable.chatting_popmenu_copy_ico));

        FloatMenu mDatas = new FloatMenu(activity, 118);
        mDatas.items(list);
        // The listener closes over the same list, so the clicked position indexes exactly the
        // items that were shown.
        mDatas.setOnItemClickListener((view, position) -> onMenuItemClick(list, url, activity, view, position));
        mDatas.show(point);
    }
}
