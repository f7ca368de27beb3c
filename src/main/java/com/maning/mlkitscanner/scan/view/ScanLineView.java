/*
 * Inflates a layout holding a line image inside a padded container, and slides the line from the
 * top to the bottom of its parent in an endless loop. setScanConfig keeps the config, sets the
 * container padding and the line height from the view's current width, then starts the animation.
 * startAnimation creates the animation at most once, and destroyView cancels it and clears the
 * field so a later start builds a new one.
 */
package com.maning.mlkitscanner.scan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.maning.mlkitscanner.R;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.utils.CommonUtils;

public final class ScanLineView extends RelativeLayout {


    private static final String TAG = ScanLineView.class.getSimpleName();
    /**
     * 平移动画
     */
    private TranslateAnimation translateAnim;
    private RelativeLayout rlLineRoot;
    private ImageView ivLine;
    private MNScanConfig mnScanConfig;

    public ScanLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mn_scan_line_view, this);
        rlLineRoot = view.findViewById(R.id.rl_line_root);
        ivLine = view.findViewById(R.id.iv_line);
    }

    public void setScanConfig(MNScanConfig config) {
        this.mnScanConfig = config;
        // Padding is in pixels: 50dp plus 40 more pixels at the top, 200dp at the bottom and 30dp
        // on each side.
        int marginTop = CommonUtils.dip2px(getContext(), 50) + 40;
        int layoutHeight = CommonUtils.dip2px(getContext(), 200);
        int marginLR = CommonUtils.dip2px(getContext(), 30);
        int width = getWidth() - 2 * marginLR;
        rlLineRoot.setPadding(marginLR, marginTop, marginLR, layoutHeight);
        // The line height follows the inner width. For example, a 660px view with 30px side
        // margins gives a width of 600 and a height of (int) 186.6 = 186.
        ivLine.getLayoutParams().height = (int) (width * 0.311);
        ivLine.requestLayout();
        startAnimation();
    }

    public void startAnimation() {
        // A non-null field means the animation already exists, so repeated calls, including those
        // from setScanConfig, do nothing.
        if (translateAnim != null) {
            return;
        }
        // X stays fixed at 0, while Y runs from 0 to the full parent height, restarting from the
        // top every 3 seconds at constant speed.
        translateAnim = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1.0f);
        translateAnim.setDuration(3000);
        translateAnim.setRepeatCount(Animation.INFINITE);
        translateAnim.setRepeatMode(Animation.RESTART);
        translateAnim.setInterpolator(new LinearInterpolator());
        ivLine.setAnimation(translateAnim);
    }

    public void destroyView() {
        if (translateAnim != null) {
            translateAnim.cancel();
            translateAnim = null;
        }
    }

}
