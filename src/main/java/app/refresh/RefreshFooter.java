/*
 * Adds a boolean-returning no-more-data flag to RefreshComponent.
 */
package app.refresh;

public interface RefreshFooter extends RefreshComponent {
    boolean setNoMoreData(boolean noMoreData);
}
