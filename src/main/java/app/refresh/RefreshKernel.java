package app.refresh;

/**
 * What a refresh layout hands to its header through {@link RefreshHeader#setRefreshKernel}, so the
 * header can reach the layout that holds it. No caller asks anything of it yet.
 */
public interface RefreshKernel {
}
