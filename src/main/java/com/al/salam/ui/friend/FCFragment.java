package com.al.salam.ui.friend;

import com.al.salam.ui.SLFragment;

/**
 * Base of the fragments that load their page from the server and can report an error.
 */
public abstract class FCFragment extends SLFragment {

    public abstract void refresh();

    public abstract void showError(String error);
}
