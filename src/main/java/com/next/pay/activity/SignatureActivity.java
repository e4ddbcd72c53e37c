/*
 * Collects a handwritten signature on a GestureOverlayView laid over a container view. On confirm,
 * the whole container is captured as a bitmap, compressed to JPEG, Base64-encoded into a
 * one-element JSON array, and wrapped as {"code":"0000","data":[...]} in the "sign" extra with
 * result code 34. The clear button wipes the strokes and resets the drawn flag, and the back label
 * returns RESULT_CANCELED with no extra.
 */
package com.next.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jfpal.kaidianbao.R;
import com.next.pay.util.Base64Utils;
import com.next.pay.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureActivity extends Activity implements View.OnClickListener {

    private FrameLayout signatureContainer;
    private Bitmap signatureBitmap;
    private byte[] signatureBytes;
    private Button returnButton;
    private Button okButton;
    private TextView backText;
    private GestureOverlayView gestureOverlay;
    /**
     * Set true by gesturingListener when a stroke starts or ends and reset by the clear button;
     * confirm refuses to proceed while it is false.
     */
    private boolean gestureDrawn = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnBtn:
                // The fade offset is cut to 10 ms only for this clear and then put back to 3600000
                // ms (one hour), so strokes drawn later stay on screen instead of fading.
                gestureOverlay.setFadeOffset(10);
                gestureOverlay.clear(true);
                gestureOverlay.setFadeOffset(3600000);
                gestureDrawn = false;
                break;
            case R.id.okBtn:
                if (!gestureDrawn) {
                    Toast.makeText(this, "请先签名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reject signatures whose strokes are too short
                if (gestureOverlay.getGesture().getLength() < 400) {
                    Toast.makeText(this, "请先重新签名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The container is captured, not the overlay alone, so the image includes whatever
                // the container draws beneath the strokes.
                signatureBitmap = ImageUtils.getViewBitmap(signatureContainer);
                signatureBytes = compressBitmap(signatureBitmap);
                bytesToHex(signatureBytes);

                Intent resultIntent = new Intent();
                JSONArray arr = new JSONArray();
                arr.put(Base64Utils.encode(signatureBytes));
                // With the one-element array this yields {"code":"0000","data":["<base64>"]}, or
                // null if JSON building threw.
                resultIntent.putExtra("sign", toResultJson(arr));
                // 34 marks a delivered signature. The back path sends RESULT_CANCELED.
                setResult(34, resultIntent);
                finish();
                break;
            case R.id.backTV:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        returnButton = findViewById(R.id.returnBtn);
        okButton = findViewById(R.id.okBtn);
        backText = findViewById(R.id.backTV);

        returnButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backText.setOnClickListener(this);

        gestureOverlay = findViewById(R.id.gesture);
        // Multiple-stroke mode keeps every stroke of a signature in one gesture, so getLength
        // covers the whole signature.
        gestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureOverlay.setFadeOffset(3600000);
        gestureOverlay.setGestureColor(getResources().getColor(R.color.transparent));
        gestureOverlay.addOnGesturingListener(gesturingListener);
        signatureContainer = findViewById(R.id.tablet_view);
    }

    public static String toResultJson(Object object) {
        return buildResultJson("0000", object);
    }

    /**
     * Any exception from put or toString is logged, and null is returned in place of the JSON
     * text.
     */
    private static String buildResultJson(String code, Object object) {
        String ret = null;
        try {
            JSONObject resultObject = new JSONObject();
            resultObject.put("code", code);
            resultObject.put("data", object);
            ret = resultObject.toString();
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getLocalizedMessage());
        }
        return ret;
    }

    /**
     * Both callbacks set the same flag, so a stroke counts as soon as it starts.
     */
    GestureOverlayView.OnGesturingListener gesturingListener = new GestureOverlayView.OnGesturingListener() {

        @Override
        public void onGesturingStarted(GestureOverlayView overlay) {
            gestureDrawn = true;
        }

        @Override
        public void onGesturingEnded(GestureOverlayView overlay) {
            gestureDrawn = true;
        }
    };

    /**
     * 压缩签字背景
     */
    public byte[] compressBitmap(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * 签名文件字节转换成string
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder hexBuilder = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() < 2) {
                    hexBuilder.append(0);
                }
                hexBuilder.append(hex);
            }
            return hexBuilder.toString();
        } else {
            return null;
        }
    }

}
