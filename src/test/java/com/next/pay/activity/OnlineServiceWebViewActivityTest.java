/*
 * Drives OnlineServiceWebViewActivity under Robolectric, starting it with a url extra and reaching
 * its WebView and the WebChromeClient the activity installed. Each test calls the client's
 * file-chooser entry points, picks an item in the dialog it shows, then delivers activity results
 * and checks what reaches the page's callback. Both callbacks record into received, so results are
 * read by index in call order. Gallery and file requests go out with request code 128, and camera
 * requests with 129.
 */
package com.next.pay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jfpal.kaidianbao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceWebViewActivityTest {

    private OnlineServiceWebViewActivity activity;
    private WebView webView;
    private WebChromeClient chromeClient;
    /** Every value that the page's callbacks received, in order. */
    private final List<Object> received = new ArrayList<>();

    @Before
    public void startWithUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", "https://pay.example/help");
        activity = Robolectric.buildActivity(OnlineServiceWebViewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // This is the client the activity set on the view, and the tests call its callbacks
        // directly, as WebView would.
        chromeClient = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Both callbacks append to received, so its size also shows whether a result was handed over
     * once or more.
     */
    private final ValueCallback<Uri[]> arrayCallback = received::add;
    private final ValueCallback<Uri> singleCallback = received::add;

    /**
     * A test fails here if the chooser put no dialog on screen.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks item which of the shown list: 0 is 相册, 1 is 拍照 and 2 is 文件, as asserted in
     * fileChooserHandsPickedUrisToThePage.
     */
    private static void pick(int which) {
        shownDialog().getListView().performItemClick(null, which, which);
    }

    @Test
    public void loadsTheUrlShowsTitlesAndCloses() {
        assertEquals("https://pay.example/help", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        chromeClient.onReceivedTitle(webView, "在线客服");
        assertEquals("在线客服", ((TextView) activity.findViewById(R.id.order_list_title)).getText().toString());

        activity.findViewById(R.id.view_action_left_tv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedUrisToThePage() throws Exception {
        // Returning true tells WebView that the client takes over the request and will answer the
        // callback itself.
        assertTrue(chromeClient.onShowFileChooser(webView, arrayCallback, null));
        ListView items = shownDialog().getListView();
        assertEquals("相册", items.getAdapter().getItem(0));
        assertEquals("拍照", items.getAdapter().getItem(1));
        assertEquals("文件", items.getAdapter().getItem(2));
        items.performItemClick(null, 0, 0);

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(128, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent gallery = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());

        // Two picks come back as ClipData items, the way a multi-select gallery returns them, and
        // they must reach the page as one Uri array in the same order.
        Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        // Delivering the same result a second time must not reach the page again, so received
        // still holds one entry.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[] { first, second }, (Uri[]) received.get(0));

        // A cancelled dialog answers null.
        chromeClient.onShowFileChooser(webView, arrayCallback, null);
        // Cancelling the dialog without a pick must still answer the callback, and it answers with
        // null.
        shownDialog().cancel();
        // Dialog.cancel posts its cancel message, so the main looper must run before the null can
        // be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertNull(received.get(1));

        // The older entry point, found by name as the WebView finds it, with 文件.
        chromeClient.getClass().getMethod("openFileChooser", ValueCallback.class, String.class)
                .invoke(chromeClient, singleCallback, "");
        pick(2);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(128, started.requestCode);
        assertEquals("*/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://downloads/7");
        // The single Uri in the result's data reaches the Uri callback unchanged.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(3, received.size());
        assertEquals(file, received.get(2));
    }

    @Test
    public void cameraHandsThePhotoFileOrNullToThePage() {
        // As on a device, the shared folders lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        chromeClient.onShowFileChooser(webView, arrayCallback, null);
        pick(1);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent asks for a full-size photo written to the Uri in EXTRA_OUTPUT.
        assertEquals(129, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the folder part of the output Uri is fixed, so the regex strips the last segment,
        // which is the file name and differs per capture.
        assertEquals("content://com.jfpal.kaidianbao.provider/pictures/", output.toString().replaceAll("[^/]*$", ""));
        // The camera returns no data intent, so the activity answers with the file it created
        // itself, as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Uri[] result = (Uri[]) received.get(0);
        assertEquals(1, result.length);
        // The answered Uri's path is a real file whose name equals the output Uri's last segment,
        // so the provider Uri and the file agree.
        File photo = new File(result[0].getPath());
        assertTrue(photo.exists());
        assertEquals(output.getLastPathSegment(), photo.getName());

        // A cancelled capture answers null and leaves no empty file.
        chromeClient.onShowFileChooser(webView, arrayCallback, null);
        pick(1);
        started = shadowOf(activity).getNextStartedActivityForResult();
        String name = ((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The second capture's file already exists before the camera answers, in the same folder
        // as the first.
        File second = new File(photo.getParentFile(), name);
        assertTrue(second.exists());
        // A cancelled capture answers null and deletes that file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
        assertFalse(second.exists());
    }

    @Test
    public void fileExistsIsFalseForMissingFilesAndNull() {
        // A missing path and a null path both give false rather than an exception.
        assertFalse(OnlineServiceWebViewActivity.fileExists("/no/such/file.jpg"));
        assertFalse(OnlineServiceWebViewActivity.fileExists(null));
    }
}
