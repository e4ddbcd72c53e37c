/*
 * Exercises SignatureActivity and SignaturePadActivity under Robolectric: it draws strokes on each
 * screen's gesture view with synthetic touch events, presses its buttons and reads the finished
 * activity's result. A delivered signature comes back with result code 34 and a sign extra holding
 * JSON whose code is 0000. Its data is the drawn image as Base64 JPEG: a one-element array for
 * SignatureActivity, or an object with cardImage and imageSign for the pad. The tests check the
 * refusal toasts, pixels of the decoded image, and the helpers bytesToHex and countMatches.
 */
package com.next.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.jfpal.kaidianbao.R;
import com.next.pay.inside.CryptoUtils;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivitiesTest {

    /** A steady horizontal stroke from x 10 to 10 + length at height y, in the view's own coordinates. */
    private static void stroke(View view, int length, float y) {
        // One down time ties all eleven events into a single gesture. The x value runs in ten
        // equal steps, so a length of 100 gives 10, 20 and so on up to 110.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10 + length * i / 10f, y, 0));
            // Each event is followed by 10 ms of main-looper time, so event times grow and
            // anything the view posts runs before the next event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static Bitmap decodeJpeg(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        // A JPEG begins with the bytes FF D8, so this checks the format, not just that the data
        // decodes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The "sign" extra of a screen that finished with a delivered signature. */
    private static JSONObject deliveredSign(Activity activity) throws Exception {
        assertTrue(activity.isFinishing());
        // Both screens finish with result code 34 and JSON code 0000 when a signature is handed
        // back.
        assertEquals(34, shadowOf(activity).getResultCode());
        JSONObject sign = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("sign"));
        assertEquals("0000", sign.getString("code"));
        return sign;
    }

    @Test
    public void gestureSignatureIsReturnedAsJpeg() throws Exception {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        View gesture = activity.findViewById(R.id.gesture);

        click(activity, R.id.okBtn);
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        // A single 100-long stroke is still refused, with a request to sign again.
        stroke(gesture, 100, 60);
        click(activity, R.id.okBtn);
        assertEquals("请先重新签名", ShadowToast.getTextOfLatestToast());
        // returnBtn clears the drawing, so OK once more asks for a signature.
        click(activity, R.id.returnBtn);
        click(activity, R.id.okBtn);
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());

        // Two 290-long strokes at y 60 and 120 are accepted.
        stroke(gesture, 290, 60);
        stroke(gesture, 290, 120);
        click(activity, R.id.okBtn);
        JSONObject sign = deliveredSign(activity);
        JSONArray data = sign.getJSONArray("data");
        assertEquals(1, data.length());
        Bitmap image = decodeJpeg(data.getString(0));
        assertEquals(gesture.getWidth(), image.getWidth());
        // A pixel on the stroke at y 120 has little blue, while one at y 250, below every stroke,
        // has a high blue value.
        assertTrue(Color.blue(image.getPixel(150, 120)) < 128);
        assertTrue(Color.blue(image.getPixel(150, 250)) > 200);
    }

    @Test
    public void padSignatureIsReturnedWithItsSign() throws Exception {
        SignaturePadActivity activity = Robolectric.buildActivity(SignaturePadActivity.class).setup().get();
        View pad = activity.findViewById(R.id.gesture);

        click(activity, R.id.okBtn);
        assertEquals("请使用正楷签字，清晰可辨认", ShadowToast.getTextOfLatestToast());
        stroke(pad, 290, 40);
        // The toast is reset before each retry, so the check sees a new toast and not the one left
        // from before.
        ShadowToast.reset();
        click(activity, R.id.okBtn);
        assertEquals("请使用正楷签字，清晰可辨认", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.returnBtn);
        ShadowToast.reset();
        click(activity, R.id.okBtn);
        assertEquals("请使用正楷签字，清晰可辨认", ShadowToast.getTextOfLatestToast());

        // Three strokes at y 40, 100 and 160 pass the pad's check, where a single stroke did not.
        for (int y = 40; y <= 160; y += 60) {
            stroke(pad, 290, y);
        }
        click(activity, R.id.okBtn);
        JSONObject sign = deliveredSign(activity);
        JSONObject data = sign.getJSONObject("data");
        String cardImage = data.getString("cardImage");
        Bitmap image = decodeJpeg(cardImage);
        assertTrue(Color.red(image.getPixel(150, 100)) < 128);
        assertTrue(Color.red(image.getPixel(150, 250)) > 200);
        // imageSign must equal the CryptoUtils sign of the JPEG bytes exactly as they were sent in
        // cardImage.
        assertEquals(CryptoUtils.getInstance().sign(Base64.decode(cardImage, Base64.DEFAULT)), data.getString("imageSign"));
    }

    @Test
    public void backLeavesWithoutSignature() {
        SignatureActivity gesture = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        click(gesture, R.id.backTV);
        assertTrue(gesture.isFinishing());
        // The gesture screen sets no result, which leaves 0, while the pad still returns 34 with
        // code 1111 and empty data.
        assertEquals(0, shadowOf(gesture).getResultCode());

        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class).setup().get();
        click(pad, R.id.backTV);
        assertTrue(pad.isFinishing());
        assertEquals(34, shadowOf(pad).getResultCode());
        assertEquals("{\"code\":\"1111\",\"data\":\"\"}", shadowOf(pad).getResultIntent().getStringExtra("sign"));
    }

    @Test
    public void bytesToHexKeepsTwoDigitsPerByte() {
        SignatureActivity activity = new SignatureActivity();
        // 0x0A keeps its leading zero as 0a, and -1 gives ff with no sign extension. An empty
        // array and null both give null.
        assertEquals("0aff7f", activity.bytesToHex(new byte[] { 0x0A, -1, 0x7F }));
        assertNull(activity.bytesToHex(new byte[0]));
        assertNull(activity.bytesToHex(null));
    }

    @Test
    public void countMatchesCountsEveryOccurrence() {
        // Every occurrence is counted, here two, and a text with none gives 0.
        assertEquals(2, SignaturePadActivity.countMatches("<path stroke/><g/><path stroke/>", "path stroke"));
        assertEquals(0, SignaturePadActivity.countMatches("<svg/>", "path stroke"));
    }
}
