/*
 * Shows a non-cancelable dialog built from the loading layout. Its text line is hidden when the
 * title is empty and shown with the title otherwise. The constructor title is applied in onCreate,
 * and setText changes it later.
 */
package com.maning.mlkitscanner.scan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.maning.mlkitscanner.R;

public class LoadingDialog extends Dialog {

    private Context mContext;
    private String title = "";
    /**
     * Stays null until onCreate inflates the layout, so setText called before the dialog is first
     * created does nothing, and the text is not kept for later.
     */
    private TextView titleView = null;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        this.mContext = context;
    }

    public LoadingDialog(Context context, String title) {
        super(context, R.style.dialog);
        this.mContext = context;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null);
        setContentView(view);
        // Neither back press nor an outside touch cancels it, so the caller must dismiss it.
        setCancelable(false);
        titleView = view.findViewById(R.id.tv_loading);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setText(String title) {
        if (titleView != null) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }
    }

}
