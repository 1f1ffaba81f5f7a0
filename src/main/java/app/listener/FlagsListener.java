/*
 * Callback that receives the all-checked and single-checked flags together in one call.
 */
package app.listener;

public interface FlagsListener {

    void onFlagsChanged(boolean isAllChecked, boolean isSingleChecked);
}
