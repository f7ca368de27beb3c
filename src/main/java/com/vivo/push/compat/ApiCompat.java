/*
 * Static one-line forwarders: each method passes its arguments unchanged to one platform or
 * library call and returns that call's result. No state is kept, so the methods can be called in
 * any order from any caller.
 */
package com.vivo.push.compat;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.view.ActionMode;

import androidx.appcompat.app.AppCompatActivity;

import com.maning.mlkitscanner.scan.ui.ScanPreviewActivity;
import com.xiaomi.push.fq;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

/**
 * Thin wrappers around newer platform API calls.
 */
public final class ApiCompat {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        // The two-argument constructor ties notifications built from it to the given channel id.
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder setNotificationSmallIcon(fq builder, Icon icon) {
        return builder.setSmallIcon(icon);
    }

    public static void requestPermissions(ScanPreviewActivity scanPreviewActivity, String[] permissions, int requestCode) {
        // The outcome comes back through the activity's permission result callback with the same
        // requestCode.
        scanPreviewActivity.requestPermissions(permissions, requestCode);
    }

    public static int checkPermission(ScanPreviewActivity scanPreviewActivity, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
        return scanPreviewActivity.checkSelfPermission(permission);
    }

    public static void setCustomInsertionCallback(DCEditText editText, ActionMode.Callback callback) {
        // The callback handles the action mode shown for the text cursor's insertion handle.
        editText.setCustomInsertionActionModeCallback(callback);
    }

    public static ZipFile openZipFileByPath(String path, Charset charset) throws IOException {
        // The charset decodes entry names and comments instead of the default UTF-8.
        return new ZipFile(path, charset);
    }

    public static ZipFile openZipFile(File file, Charset charset) throws IOException {
        return new ZipFile(file, charset);
    }

    // Intentionally empty.
    public static void doNothing() {
    }

    // Intentionally empty.
    public static void doNothingOne() {
    }

    // Intentionally empty.
    public static void doNothingTwo() {
    }

    public static Intent registerReceiver(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // flags set the receiver's export behaviour; the result is the first matching sticky
        // broadcast, or null if none.
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiverWithHandler(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String broadcastPermission, Handler handler, int flags) {
        // Only senders holding broadcastPermission can reach the receiver, and onReceive runs on
        // the handler's thread, or the main thread when handler is null.
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler, flags);
    }
}
