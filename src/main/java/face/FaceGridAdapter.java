/*
 * Fills one emoji page of a GridView with exactly 28 square cells: cells draw faces from the given
 * list, a delete button, or nothing. Each cell is an ImageView built once, sized from the screen
 * width, and reused through a ViewHolder kept in the view's tag. Which image a cell shows depends
 * on its position, the page's pageOffset and the global count from
 * EmojiPageFragment.getFaceCount(). The last cell, or the cell just past the final face, becomes
 * the delete button.
 */
package face;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanbevex.yzn_pro.R;
import com.renvovan.rbchat.logic.chat_root.face.EmojiPageFragment;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器 - 表情项显示适配器(用于GridView显示).
 *
 */
public class FaceGridAdapter extends BaseAdapter {
    private final Context context;
    private List faces;
    /**
     * Added to a cell position to compare it against the global face count; the faces list itself
     * is indexed by position alone.
     */
    private int pageOffset;

    public FaceGridAdapter(Context context, List faces, int pageOffset) {
        this.context = context;
        List<FaceEntity> list = faces;
        // A null list is replaced by an empty one, so faces is never null.
        if (faces == null) {
            // create empty list
            list = new ArrayList<>(0);
        }
        this.pageOffset = pageOffset;
        this.faces = list;
    }

    /**
     * Always 28 cells per page whatever the list size; cells past the list end are drawn as blank
     * or as the delete button.
     */
    @Override
    public int getCount() {
        // 每个页面要显示的单元格数量（含删除按钮）
        return 28;
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A cell is built only when no recycled view is passed in; recycled views are reconfigured
        // below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            ImageView imageView = new ImageView(this.context);

            // 获得设备屏幕信息，以便用于布局单元格尺寸的计算
            DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
            // 手机屏幕高度
            int screenHeight = dm.heightPixels;
            // 手机屏幕宽度
            int screenWidth = dm.widthPixels;

            // 单元格边长：屏幕宽度的七分之一，最大120像素
            int faceItemLength = Math.min(120, screenWidth / 7);
            // 间距按单元格尺寸的六分之一左右,四边平均
            int face_item_margins = faceItemLength / 6;
            // 单元格尺寸
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(faceItemLength, faceItemLength);
            System.out.println("表情单元格尺寸(像素), 手机屏幕=" + screenHeight + "*" + screenWidth + ", 单元格边长=" + faceItemLength + ", 单元格内边距=" + face_item_margins);
            // Example: a 1080-pixel-wide screen gives 1080/7 = 154, capped to 120, with padding
            // 120/6 = 20; a 720-pixel screen gives 102 and padding 17.
            imageView.setLayoutParams(params);

            // 单元格内容不要靠边，四周均有一定的内边距
            imageView.setPadding(face_item_margins, face_item_margins, face_item_margins, face_item_margins);

            imageView.setBackgroundResource(R.drawable.chat_face_emoji_bg);


            viewHolder.imageView = imageView;
            // Keeping the holder as the tag lets a recycled view skip building and sizing.
            imageView.setTag(viewHolder);
            convertView = imageView;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int faceCount = EmojiPageFragment.getFaceCount();

        // Example: with faceCount 40 and pageOffset 27, position 13 reaches 40 and shows delete,
        // positions 14 to 26 are blank, and position 27 also shows delete.
        if (position == 27 || (position + pageOffset) == faceCount) {
            // 如果是翻页页面的最后一项，则显示成“删除图片”
            viewHolder.imageView.setImageResource(R.drawable.chat_face_emoji_del_btn);

            // 删除按钮不需要显示表情背景
            convertView.setBackgroundDrawable(null);

        } else {
            // Restored on every bind because a recycled view may come from a delete cell whose
            // background was cleared.
            convertView.setBackgroundResource(R.drawable.chat_face_emoji_bg);
            if ((position + pageOffset) < faceCount) {
                // 获得当前表情对象
                FaceEntity f = (FaceEntity) faces.get(position);
                // 让GridView的单元格内显示表情图片
                viewHolder.imageView.setImageDrawable(f.getImage());
            } else {
                // Cleared so a recycled view does not keep a previous face image.
                viewHolder.imageView.setImageDrawable(null);
            }
        }

        return convertView;
    }

    /**
     * 列表单元格视图中的缓存信息实现类.
     */
    private static class ViewHolder {
        ImageView imageView;
    }
}
