/*
 * Turns the pager's visibility hints into onPageVisible and onPageHidden calls for subclasses, but
 * only after the host activity has been created. It also gives each page the NewLockViewModel
 * scoped to the activity, so sibling pages in the same activity share one instance.
 */
package com.melrelix.doorLock.view.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.viewmodel.NewLockViewModel;

public abstract class BasePageFragment extends Fragment {
    /**
     * Hints that arrive before onActivityCreated are dropped and not replayed later. A page that
     * is visible at start therefore gets no onPageVisible from that early hint.
     */
    protected boolean activityCreated;
    protected NewLockViewModel viewModel;

    public abstract void onPageVisible();

    public abstract void onPageHidden();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to getActivity(), so this needs the fragment to be attached;
        // every page of the same activity receives the same object.
        viewModel = ViewModelProviders.of(getActivity()).get(NewLockViewModel.class);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        LogUtils.logObject(this, "setUserVisibleHint***** isVisibleToUser = " + isVisibleToUser);

        //如果视图未创建,暂时不处理
        if (!activityCreated) {
            return;
        }

        if (isVisibleToUser) {
            onPageVisible();
        } else {
            onPageHidden();
        }
    }
}
