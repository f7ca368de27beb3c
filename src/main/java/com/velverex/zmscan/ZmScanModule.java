/*
 * Exposes the barcode scanner to JavaScript as a uni-app module. onScan resets every option field
 * to its default, overrides those present in the options object, then scanCode opens the scan page
 * with a config built from those fields. The fields are shared by onScan, the overlay binding
 * callback and the result handler, so each onScan call replaces what the previous one set. Scan
 * outcomes come back through handlerResult to the stored JS callback, which is kept alive so it
 * can receive several results. closeScanPage and reScan forward straight to the scan manager.
 */
package com.velverex.zmscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.callback.MNCustomViewBindCallback;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class ZmScanModule extends UniModule {
    /**
     * Set only when the Weex instance context is an Activity; scanCode casts it back to Activity,
     * and showToast uses it.
     */
    private Context context;
    /**
     * Replaced on each onScan call, so results always go to the most recent caller.
     */
    private JSCallback callback;

    private String title;
    private boolean isContinuous = false;
    private boolean isDoneAutoCloseEnable = true;
    private boolean isShowResultTip = true;
    private boolean isInvertcolors = false;
    private boolean vibrateEnable = false;
    private boolean animated = true;
    private boolean isShowPhotoAlbum = true;
    private String photoAlbumTitle;
    private String loadingTip;


    @JSMethod(uiThread = true)
    public void closeScanPage() {
        MNScanManager.closeScan();
    }


    @JSMethod(uiThread = true)
    public void reScan(String msg) {
        MNScanManager.reScan(msg);
    }

    @JSMethod(uiThread = true)
    public void onScan(JSONObject options, JSCallback jsCallback) {
        callback = jsCallback;
        // With no instance, or a context that is not an Activity, no scan starts and the stored
        // callback is never invoked.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            context = mWXSDKInstance.getContext();
            // Defaults are restored on every call so that options from an earlier scan do not
            // carry over when a key is absent.
            title = "";
            isContinuous = false;
            isDoneAutoCloseEnable = true;
            isShowResultTip = true;
            isInvertcolors = false;
            vibrateEnable = false;
            animated = true;
            isShowPhotoAlbum = true;
            photoAlbumTitle = "相册";
            loadingTip = "";
            //标题
            if (options.containsKey("title")) {
                title = options.getString("title");
            }
            //扫码模式
            if (options.containsKey("isContinuous")) {
                isContinuous = options.getBoolean("isContinuous");
            }
            //反色
            if (options.containsKey("isInvertcolors")) {
                isInvertcolors = options.getBoolean("isInvertcolors");
            }
            //识别完成自动关闭页面
            if (options.containsKey("isDoneAutoCloseEnable")) {
                isDoneAutoCloseEnable = options.getBoolean("isDoneAutoCloseEnable");
            }
            //识别完成是否提示一下
            if (options.containsKey("isShowResultTip")) {
                isShowResultTip = options.getBoolean("isShowResultTip");
            }
            //震动
            if (options.containsKey("vibrateEnable")) {
                vibrateEnable = options.getBoolean("vibrateEnable");
            }
            //动画
            if (options.containsKey("animated")) {
                animated = options.getBoolean("animated");
            }
            //是否显示相册
            if (options.containsKey("isHidePhotoAlbum")) {
                // The JS option is inverted here: isHidePhotoAlbum true gives isShowPhotoAlbum
                // false.
                isShowPhotoAlbum = !options.getBoolean("isHidePhotoAlbum");
            }
            //相册标题
            if (options.containsKey("photoAlbumTitle")) {
                photoAlbumTitle = options.getString("photoAlbumTitle");
            }
            //扫码中的文字
            if (options.containsKey("loadingTip")) {
                loadingTip = options.getString("loadingTip");
            }
            // Runs only after all fields are set, because both the config builder and the overlay
            // binding read them.
            scanCode();
        }
    }

    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only RESULT_SUCCESS with non-null data reaches JS; every other outcome is dropped silently.
     */
    private void handlerResult(int resultCode,Intent data){
        if (data==null){
            return;
        }
        //正常结果
        if (resultCode == MNScanManager.RESULT_SUCCESS) {
            ArrayList<String> result = data.getStringArrayListExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS);
            if (callback != null) {
                callback.invokeAndKeepAlive(result);
            }
            //是否显示结果提示
            if (isContinuous && isShowResultTip) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < result.size(); i++) {
                    stringBuilder.append("结果" + (i + 1) + "：");
                    stringBuilder.append(result.get(i));
                    // This check leaves no newline after the last entry.
                    if (i < result.size() - 1) {
                        stringBuilder.append("\n");
                    }
                }
                showToast(stringBuilder.toString());
            }
        }
    }


    /**
     * Builds the scanner config from the current option fields, so it relies on onScan having set
     * them and an Activity context. Beep is always off, and the torch control, zoom and
     * full-screen scanning are always on.
     */
    public void scanCode(){
        // 扫码配置
        MNScanConfig config = new MNScanConfig.Builder()
                //是否连续扫码
                .isContinuous(isContinuous)
                //是否自动关闭页面
                .isDoneAutoCloseEnable(isDoneAutoCloseEnable)
                //扫码加载中的文字
                .setLoadingTip(loadingTip)
                //是否反色
                .isInvertcolors(isInvertcolors)
                //是否震动
                .isShowVibrate(vibrateEnable)
                //是否有声音
                .isShowBeep(false)
                //是否显示相册
                .isShowPhotoAlbum(isShowPhotoAlbum)
                //是否显示手电筒
                .isShowLightController(true)
                //页面打开动画
                .setActivityOpenAnime(animated ? R.anim.activity_anmie_right_in : R.anim.activity_anmie_in)
                //页面退出动画
                .setActivityExitAnime(animated ? R.anim.activity_anmie_right_out : R.anim.activity_anmie_out)
                //扫码识别范围提示文字
                .setScanHintText("")
                //是否支持放大
                .setSupportZoom(true)
                //扫码新方式的四周透明区域颜色
                .setBgColor("#22FF0000")
                //沉浸式状态栏
                .setFullScreenScan(true)
                //状态栏颜色
                .setStatusBarConfigs("#00000000", false)
                .setCustomShadeViewLayoutID(R.layout.layout_scan_view, new MNCustomViewBindCallback() {
                    @Override
                    public void onBindView(View customShadeView) {
                        if (customShadeView == null) {
                            return;
                        }
                        TextView tv_title = customShadeView.findViewById(R.id.tv_title);
                        ImageView iv_back = customShadeView.findViewById(R.id.iv_back);
                        TextView tv_photo = customShadeView.findViewById(R.id.tv_photo);
                        ImageView iv_scan_light = customShadeView.findViewById(R.id.iv_scan_light);
                        tv_title.setText(title);
                        tv_photo.setText(photoAlbumTitle);
                        // The album text is still set, and only its visibility depends on the
                        // option.
                        if (!isShowPhotoAlbum) {
                            tv_photo.setVisibility(View.GONE);
                        }
                        iv_back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MNScanManager.closeScanPage();
                            }
                        });
                        iv_scan_light.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The torch state is queried from the manager on each tap, so the
                                // icon follows the real state rather than a local flag.
                                if (MNScanManager.isLightOn()) {
                                    MNScanManager.closeScanLight();
                                    iv_scan_light.setImageResource(R.drawable.icon_light_closed);
                                } else {
                                    MNScanManager.openScanLight();
                                    iv_scan_light.setImageResource(R.drawable.icon_light_open);
                                }
                            }
                        });
                        tv_photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MNScanManager.openAlbumPage();
                            }
                        });
                    }
                })
                .builder();
        //跳转到扫码页面
        MNScanManager.startScan((Activity) context, config, new MNScanCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handlerResult(resultCode,data);
            }
        });
    }
}
