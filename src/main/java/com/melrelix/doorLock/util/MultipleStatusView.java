/*
 * A RelativeLayout that switches between its own content children and lazily added loading, empty
 * and optional custom views. Each state view is inflated on first use, inserted at child index 0,
 * and has its id recorded in hiddenViewIds. Showing loading or empty makes only children with that
 * id visible, while showContent hides every recorded id and shows everything else. viewStatus
 * tracks the last state requested, and detaching removes the added state views and forgets them,
 * so the next show call rebuilds them.
 */
package com.melrelix.doorLock.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melrelix.doorLock.R;

import java.util.ArrayList;

public class MultipleStatusView extends RelativeLayout {


    /**
     * 将LayoutParams的实例初始化提升至一个常量，可以避免LayoutParams的反复初始化
     */
    private static final RelativeLayout.LayoutParams MATCH_PARENT_PARAMS = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * hidden view id list
     */
    private final ArrayList<Integer> hiddenViewIds = new ArrayList<>();
    /**
     * layout inflater
     */
    private final LayoutInflater inflater;
    /**
     * loading view
     */
    private View loadingView;
    /**
     * empty view
     */
    private View emptyView;
    /**
     * no network view
     */
    private View networkView;
    /**
     * custom view
     */
    private View customView;
    /**
     * content view
     */
    private View contentView;


    /**
     * loading view layout id
     */
    private int loadingLayoutId;
    /**
     * no network view layout id
     */
    private int noNetworkLayoutId;
    /**
     * empty view layout id
     */
    private int emptyLayoutId;
    /**
     * error view layout id
     */
    private int errorLayoutId;
    /**
     * 自定义的view的id，默认为-1，表示不加入自定义的view
     */
    private int customLayoutId;
    /**
     * 重试按钮的点击事件
     */
    private View.OnClickListener retryClickListener;
    /**
     * view status, default is content
     */
    private int viewStatus;

    public MultipleStatusView(Context context) {
        this(context, null);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes come from the XML and the defStyleAttr theme attribute; the array is recycled
        // once the ids are read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultipleStatusView, defStyleAttr, 0);
        // Each falls back to a bundled layout, and custom falls back to -1, meaning none.
        emptyLayoutId = typedArray.getResourceId(R.styleable.MultipleStatusView_msv_emptyView, R.layout.empty_view);
        errorLayoutId = typedArray.getResourceId(R.styleable.MultipleStatusView_msv_errorView, R.layout.error_view);
        loadingLayoutId = typedArray.getResourceId(R.styleable.MultipleStatusView_msv_loadingView, R.layout.loading_view);
        noNetworkLayoutId = typedArray.getResourceId(R.styleable.MultipleStatusView_msv_noNetworkView, R.layout.no_network_view);
        customLayoutId = typedArray.getResourceId(R.styleable.MultipleStatusView_msv_customView, -1);
        typedArray.recycle();

        inflater = LayoutInflater.from(getContext());
    }

    /**
     * The view is inflated without a parent, so its layout params come from the show call that
     * adds it.
     */
    private View inflateView(int layoutId) {
        return inflater.inflate(layoutId, null);
    }

    private void checkNotNull(Object o, String message) {
        if (o == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * 移除参数中的View
     */
    private void removeViews(View... params) {
        // Null entries are skipped, and any exception from removeView is printed rather than
        // propagated, so detaching carries on.
        if (params == null) {
            return;
        }
        try {
            for (View view : params) {
                if (view != null) {
                    removeView(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据view的id来显示view容器
     */
    private void showViewById(int viewId) {
        // Every child whose id equals viewId is shown and all others are gone, content children
        // included, so views sharing that id appear together.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getId() == viewId) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This is the inverse of showViewById: children whose id was recorded for a state view are
     * gone, and all the rest, content and custom view included, become visible.
     */
    private void updateChildVisibility() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int viewId = view.getId();
            if (hiddenViewIds.contains(viewId)) {
                view.setVisibility(GONE);
            } else {
                view.setVisibility(VISIBLE);
            }
        }
    }

    public final void showEmpty() {
        showEmpty(emptyLayoutId, MATCH_PARENT_PARAMS);
    }

    public final void showEmpty(int layoutId, ViewGroup.LayoutParams params) {
        // layoutId is inflated only while no empty view is cached; later calls reuse the cached
        // view and ignore layoutId.
        showEmptyView(emptyView == null ? inflateView(layoutId) : emptyView, params);
    }

    /**
     * 显示 没有数据的view
     */
    public final void showEmptyView(View view, ViewGroup.LayoutParams params) {
        // Both checks run even when a cached view exists, and once an empty view is cached the
        // passed view and params are ignored.
        checkNotNull(view, "Empty view is null.");
        checkNotNull(params, "Layout params is null.");

        viewStatus = 2;

        // Wiring happens only when the empty view is added, so a retry listener set after that is
        // not attached until the view is added again after a reattach.
        if (emptyView == null) {
            emptyView = view;
            View retry = emptyView.findViewById(R.id.empty_retry_view);
            if (retryClickListener != null && retry != null) {
                retry.setOnClickListener(retryClickListener);
            }
            // Recording the id keeps this view hidden when showContent runs; index 0 puts it
            // behind the existing children.
            hiddenViewIds.add(emptyView.getId());
            addView(emptyView, 0, params);
        }

        showViewById(emptyView.getId());
    }

    public final void showLoading() {
        showLoading(loadingLayoutId, MATCH_PARENT_PARAMS);
    }

    public final void showLoading(int layoutId, ViewGroup.LayoutParams params) {
        // As with showEmpty, the layout is inflated only until a loading view is cached.
        showLoadingView(loadingView == null ? inflateView(layoutId) : loadingView, params);
    }

    /**
     * 显示正在加载的view
     */
    public final void showLoadingView(View view, ViewGroup.LayoutParams params) {
        checkNotNull(view, "Loading view is null.");
        checkNotNull(params, "Layout params is null.");

        viewStatus = 1;

        // Unlike the empty view, no retry listener is wired here.
        if (loadingView == null) {
            loadingView = view;
            hiddenViewIds.add(loadingView.getId());
            addView(loadingView, 0, params);
        }
        showViewById(loadingView.getId());
    }

    /**
     * 显示正文内容的view
     */
    public final void showContent() {
        viewStatus = 0;

        // The custom layout is added once, at index 0, and its id is never recorded, so it stays
        // visible with the content; with customLayoutId -1 nothing is added.
        if (customView == null && customLayoutId != -1) {
            customView = inflater.inflate(customLayoutId, null);
            addView(customView, 0, MATCH_PARENT_PARAMS);
        }

        updateChildVisibility();
    }

    /**
     * get current view status: 0 content, 1 loading, 2 empty.
     */
    public int getViewStatus() {
        return viewStatus;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal runs before the fields are cleared, and states never shown pass null, which
        // removeViews skips.
        removeViews(emptyView, loadingView, networkView, contentView);
        if (hiddenViewIds != null) {
            // The removed views are forgotten with their ids, so a later show call on a reattached
            // view adds them again.
            hiddenViewIds.clear();
            emptyView = null;
            loadingView = null;
            networkView = null;
        }
        // The listener is dropped too, so it must be set again before the empty view is added
        // after a reattach.
        if (retryClickListener != null) {
            retryClickListener = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        // showContent runs once the XML children exist, so the initial state is content with
        // viewStatus 0.
        super.onFinishInflate();
        showContent();
    }

    public void setOnRetryClickListener(View.OnClickListener retryClickListener) {
        this.retryClickListener = retryClickListener;
    }
}
