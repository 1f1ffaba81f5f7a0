package app.refresh;

/**
 * The layout's side that a header is handed through RefreshHeader.setRefreshKernel.
 */
public interface RefreshKernel {
}
