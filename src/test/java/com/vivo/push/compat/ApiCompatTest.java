/*
 * Checks under Robolectric that each ApiCompat wrapper, and each overload of
 * ComponentDialog$$ExternalSyntheticApiModelOutline0.m, hands its arguments on to the real
 * platform or androidx call. Each test calls a wrapper and then asks the resulting platform object
 * what it holds. Every test builds its own objects from the application context, so no test
 * depends on another or on their order. The zip test writes a real temporary archive. The
 * broadcast test runs the main looper by hand, because Robolectric queues deliveries until the
 * looper is idled.
 */
package com.vivo.push.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Icon;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.ActionMode;
import android.view.WindowManager;

import androidx.activity.ComponentDialog;
import androidx.activity.ComponentDialog$$ExternalSyntheticApiModelOutline0;
import androidx.appcompat.app.AppCompatActivity;

import com.velverex.zmscan.R;
import com.xiaomi.push.fq;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The compat wrappers, each on the real platform and androidx classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    /**
     * Robolectric's application for the running test; broadcasts sent through it reach receivers
     * registered on any activity of the same app.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsAndEditTextTakeWhatIsHandedIn() {
        // The channel id can only come back from the built notification if the wrapper passed it
        // to the builder's constructor.
        assertEquals("scan", ApiCompat.newNotificationBuilder(context, "scan").build().getChannelId());
        fq builder = new fq(context, "push");
        Icon icon = Icon.createWithResource(context, R.drawable.icon_back);
        // The wrapper must return the very builder it was given so that calls can be chained.
        assertSame(builder, ApiCompat.setNotificationSmallIcon(builder, icon));
        assertSame(icon, builder.build().getSmallIcon());
        DCEditText editText = new DCEditText(context);
        // Every method of this proxy returns null, which is enough here because the callback is
        // only stored and never invoked.
        ActionMode.Callback callback = (ActionMode.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ActionMode.Callback.class}, (proxy, method, args) -> null);
        ApiCompat.setCustomInsertionCallback(editText, callback);
        // assertSame shows that the wrapper stores the callback itself and does not wrap it.
        assertSame(callback, editText.getCustomInsertionActionModeCallback());
    }

    @Test
    public void zipFilesOpenWithTheGivenCharset() throws Exception {
        // The entry name's characters are written in GBK, not ZIP's usual UTF-8, so the name reads
        // back as "中文.txt" only if each wrapper really opens the file with this charset.
        Charset gbk = Charset.forName("GBK");
        File file = File.createTempFile("names", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), gbk)) {
            // An empty entry is enough, since only its name is checked; closing the stream writes
            // the central directory that ZipFile reads.
            out.putNextEntry(new ZipEntry("中文.txt"));
        }
        // Both overloads open the same file, and try-with-resources closes both of them.
        try (ZipFile byPath = ApiCompat.openZipFileByPath(file.getPath(), gbk); ZipFile byFile = ApiCompat.openZipFile(file, gbk)) {
            assertEquals("中文.txt", byPath.entries().nextElement().getName());
            assertEquals("中文.txt", byFile.entries().nextElement().getName());
        }
    }

    @Test
    public void receiversRegisteredOnAnAppCompatActivityReceiveBroadcasts() {
        // get() without setup() creates the activity without running its lifecycle, and
        // registering a receiver on it still works.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // No permission is attached, so this receiver takes "flags" from any sender.
        ApiCompat.registerReceiver(activity, receiver, new IntentFilter("flags"), Context.RECEIVER_NOT_EXPORTED);
        // Only senders that hold the named permission reach this registration, and onReceive runs
        // through the main-looper handler.
        ApiCompat.registerReceiverWithHandler(activity, receiver, new IntentFilter("handler"),
                "com.velverex.zmscan.SEND", new Handler(Looper.getMainLooper()), Context.RECEIVER_EXPORTED);
        context.sendBroadcast(new Intent("flags"));
        context.sendBroadcast(new Intent("handler"));
        // Deliveries are posted to the main looper, so nothing arrives until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The first "handler" broadcast was dropped because the app, as sender, did not yet hold
        // the permission.
        assertEquals(List.of("flags"), received);
        // Once the app holds the permission, its own "handler" broadcast passes the check and is
        // appended after "flags".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.velverex.zmscan.SEND");
        context.sendBroadcast(new Intent("handler"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("flags", "handler"), received);
    }

    @Test
    public void outlineWrappersCallThePlatform() throws Exception {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Each call picks its overload of m by argument types; the field read back afterwards
        // shows whether the value reached the platform object.
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        Configuration configuration = new Configuration();
        ComponentDialog$$ExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);
        Intent work = new Intent("work");
        // The object that m builds from the intent must hand back that same Intent instance.
        assertSame(work, ComponentDialog$$ExternalSyntheticApiModelOutline0.m(work).getIntent());
        assertEquals("id", ComponentDialog$$ExternalSyntheticApiModelOutline0.m(context, "id").setShortLabel("label").build().getId());
        // Compared with equals, so this passes only if the wrapper forwards both the size and the
        // surface class.
        assertEquals(new OutputConfiguration(new Size(640, 480), SurfaceTexture.class),
                ComponentDialog$$ExternalSyntheticApiModelOutline0.m(new Size(640, 480), SurfaceTexture.class));
        File file = File.createTempFile("muxer", ".mp4");
        file.deleteOnExit();
        // The muxer is given the descriptor of a file opened for writing; it is released while the
        // file is still open, before try-with-resources closes it.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            MediaMuxer muxer = ComponentDialog$$ExternalSyntheticApiModelOutline0.m(out.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            assertNotNull(muxer);
            muxer.release();
        }
        // The dialog is given a fully set-up activity as its context; m(dialog) must return that
        // dialog's own back-invoked dispatcher.
        ComponentDialog dialog = new ComponentDialog(Robolectric.buildActivity(Activity.class).setup().get());
        assertSame(dialog.getOnBackInvokedDispatcher(), ComponentDialog$$ExternalSyntheticApiModelOutline0.m(dialog));
    }
}
