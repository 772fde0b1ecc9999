/*
 * Abstract fragment base; subclasses must implement onShow and onHide.
 */
package com.al.salam.ui;

import android.support.v4.app.Fragment;

/**
 * Fragment's abstract class.
 */
public abstract class SLFragment extends Fragment {
    public abstract void onShow();
    public abstract void onHide();
}
