/*
 * Acts as an interactive host for the scan, MQTT and TCP modules: Robolectric supplies Android,
 * main runs the class through JUnitCore, and run() feeds each stdin line to command(). command()
 * dispatches on the first word, then idles the main looper, builds a live ScanPreviewActivity from
 * any activity the host started, destroys that page once it finishes, and reports any new toast.
 * Callbacks and toasts pass through print(), which writes to stdout and also to the printed queue.
 * start() must run before any command, because command() and the scan module rely on the host
 * activity it creates. NATIVE graphics mode lets shot() and showFrame() work with real pixels.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.brisaren.uniapp.plugin.MqttModule;
import com.brisaren.uniapp.plugin.TcpModule;
import com.maning.mlkitscanner.scan.ui.ScanPreviewActivity;
import com.taobao.weex.WXSDKInstance;
import com.velverex.zmscan.ZmScanModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example host: it does the uni-app runtime's part, creating the modules and passing them the
 * commands typed on standard input (README), and prints each callback and toast as a line.
 * Robolectric plays Android: its camera shadow is the camera, an activity result is the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    /** Every line printed, for the tests. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    /**
     * Public so that tests can call the scan module directly; start() gives it its WXSDKInstance.
     */
    public final ZmScanModule scan = new ZmScanModule();
    private final MqttModule mqtt = new MqttModule();
    private final TcpModule tcp = new TcpModule();
    /**
     * Set by start(); command() dereferences it after every command.
     */
    private ActivityController<Activity> host;
    /**
     * Null while no scan page is open; command() sets it and clears it.
     */
    private ActivityController<ScanPreviewActivity> page;
    /**
     * How many toasts have already been printed; because ShadowToast's count only grows, comparing
     * against it prints each toast once, and only the latest one when a command shows several.
     */
    private int toasts = 0;

    public static void main(String[] args) {
        // Running the class through JUnitCore lets RobolectricTestRunner set up Android; the exit
        // status is 0 only when run() succeeds.
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; every line, blank ones included, goes to command().
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            command(line);
        }
    }

    public void start() {
        // setup() takes the activity through create, start and resume; the WXSDKInstance built on
        // it makes page starts show up on this activity's shadow.
        host = Robolectric.buildActivity(Activity.class).setup();
        // Granted up front, so the scan page finds the camera permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.mWXSDKInstance = new WXSDKInstance(host.get());
    }

    /** The open scan page, or null. */
    public ScanPreviewActivity page() {
        return page == null ? null : page.get();
    }

    public Activity hostActivity() {
        return host.get();
    }

    /** The open scan page's view with that id name. */
    public View view(String id) {
        // Looks the id up by name at run time; if no page is open, page() returns null and this
        // throws.
        return page().findViewById(page().getResources().getIdentifier(id, "id", page().getPackageName()));
    }

    public void command(String line) throws Exception {
        // Splits into at most two parts, keeping spaces in the argument: "scan {\"a\": 1}" gives
        // "scan" and the whole JSON text; an empty line gives one empty word, which the default
        // case ignores silently.
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "mqtt": mqtt.event(JSON.parseObject(arg), data -> print("mqtt " + JSON.toJSONString(data))); break;
            case "tcp": tcp.event(JSON.parseObject(arg), data -> print("tcp " + JSON.toJSONString(data))); break;
            case "scan": scan.onScan(JSON.parseObject(arg), data -> print("scan " + JSON.toJSONString(data))); break;
            case "rescan": scan.reScan(arg); break;
            case "closescan": scan.closeScanPage(); break;
            case "camera": showFrame(arg); break;
            case "album": answerAlbum(arg); break;
            case "tap": view(arg).performClick(); break;
            case "shot": shot(arg); break;
            case "sleep":
                // Advances the wall clock and the paused main-looper clock together in 10 ms
                // steps, so background threads and delayed main-thread tasks both make progress;
                // "sleep 100" takes about ten steps.
                for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                break;
            default: if (!words[0].isEmpty()) System.err.println("unknown command: " + line);
        }
        // Runs whatever the command posted before its effects are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is consumed once, so a page is built only for a new start, and only
        // starts from the host activity are seen.
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        if (started != null) {
            page = Robolectric.buildActivity(ScanPreviewActivity.class, started).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the page calls finish, its lifecycle is run to the end and the reference dropped,
        // so later commands treat the scan page as closed.
        if (page != null && page.get().isFinishing()) {
            page.pause().stop().destroy();
            page = null;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(String line) {
        System.out.println(line);
        // The queue is unbounded, so add never blocks or fails.
        printed.add(line);
    }

    /** The camera's next preview frame, in its NV21 format, shows the picture. */
    private void showFrame(String file) {
        // Reads the page's private field "camera" by reflection; a page that has not opened its
        // camera leaves nothing to read here.
        Camera camera = ReflectionHelpers.getField(page(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap picture = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file), size.width, size.height, true);
        int[] pixels = new int[size.width * size.height];
        picture.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        // NV21 holds a full-size Y plane followed by interleaved V/U samples at a quarter of that
        // size, 3/2 bytes per pixel: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[pixels.length * 3 / 2];
        // 128 is neutral chroma, so only the Y plane written below carries the picture, in
        // greyscale.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            // Integer luma as 0.299R + 0.587G + 0.114B; white gives 255000 / 1000 = 255, and the
            // byte cast keeps the bits of values above 127.
            frame[i] = (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
        }
        // Passes the frame to whatever preview callback the page has registered on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The gallery answers the page's pick with the picture. */
    private void answerAlbum(String file) {
        // The page's most recent startActivityForResult; if the page has started none, this is
        // null and the next line throws.
        ShadowActivity.IntentForResult pick = shadowOf(page()).getNextStartedActivityForResult();
        // Answers with the page's own request code and the file's URI as data, the way a picked
        // image would come back.
        shadowOf(page()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
    }

    private void shot(String file) throws Exception {
        // Draws the scan page if one is open, otherwise the host; the window must already be laid
        // out, because createBitmap needs a nonzero width and height.
        View root = (page != null ? page.get() : host.get()).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
