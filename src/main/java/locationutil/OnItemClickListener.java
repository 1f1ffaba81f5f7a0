/*
 * Callback that gets the clicked item's position in the location list.
 */
package locationutil;

/**
 * 位置列表中某一项被点击.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
