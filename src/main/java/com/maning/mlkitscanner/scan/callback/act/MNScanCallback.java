/*
 * Single method the scan page calls for every success, failure and cancel it reports.
 */
package com.maning.mlkitscanner.scan.callback.act;

import android.content.Intent;

/**
 * Receives the scan page's results: MNScanManager.RESULT_SUCCESS carries the texts in the string
 * list MNScanManager.INTENT_KEY_RESULT_SUCCESS.
 */
public interface MNScanCallback {
    void onActivityResult(int resultCode, Intent data);
}
