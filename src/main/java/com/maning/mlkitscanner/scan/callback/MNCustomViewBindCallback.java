/*
 * Callback through which the page hands over the custom shade view after inflating it.
 */
package com.maning.mlkitscanner.scan.callback;

import android.view.View;

/**
 * Hands the scan page's custom shade view to its owner once it is inflated.
 */
public interface MNCustomViewBindCallback {
    void onBindView(View customShadeView);
}
