// Stand-in for the PullToRefresh library (com.handmark): ILoadingLayout, the texts of the pull header.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);
}
