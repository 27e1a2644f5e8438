// Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout (SmartRefreshLayout 1.x): the
// refresh container handed to the refresh and load-more listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);

    /** Ends a refresh under way and hides the header. */
    RefreshLayout finishRefresh();

    /** Ends a load-more under way and hides the footer. */
    RefreshLayout finishLoadMore();
}
