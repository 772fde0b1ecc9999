/*
 * Declares a one-method callback, onViewCreated, with no arguments or result.
 */
package com.al.salam.ui.home;

public interface ResourceLoaderListener {
    public void onViewCreated();
}
