/*
 * Collects a signature on a SignaturePad view. Confirming needs a non-empty pad and at least five
 * stroke paths in the pad's SVG export. Before finishing, the bitmap is compressed to JPEG and
 * Base64-encoded, then put in a JSON object with a signature value from CryptoUtils. Both confirm
 * and back finish with result code 34 and a "sign" extra; the caller tells them apart by the
 * wrapper's code, "0000" for a signature and "1111" for back, whose data is an empty string.
 */
package com.next.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.cloudwalk.libproject.util.Base64Util;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.jfpal.kaidianbao.R;
import com.next.pay.inside.CryptoUtils;
import com.next.pay.util.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures a handwritten signature and returns it as a JSON result.
 */
public class SignaturePadActivity extends Activity implements View.OnClickListener {
    private Button returnButton;
    private Button okButton;
    private TextView backText;
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature_pad);

        returnButton = findViewById(R.id.returnBtn);
        okButton = findViewById(R.id.okBtn);
        backText = findViewById(R.id.backTV);

        returnButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        signaturePad = findViewById(R.id.gesture);
        // The listener's callbacks are empty; validation happens only when the confirm button is
        // pressed.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnBtn:
                signaturePad.clear();
                break;
            case R.id.okBtn:
                if (signaturePad.isEmpty()) {
                    Toast.makeText(this, "请使用正楷签字，清晰可辨认", Toast.LENGTH_SHORT).show();
                    return;
                }
                String svg = signaturePad.getSignatureSvg();
                // The count of "path stroke" occurrences in the SVG is the test for how many
                // strokes were drawn; for example, 4 shows the same hint as an empty pad. The text
                // has no regex metacharacters, so it matches literally.
                int strokeCount = countMatches(svg, "path stroke");
                if (strokeCount < 5) {
                    Toast.makeText(this, "请使用正楷签字，清晰可辨认", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap bmp = signaturePad.getSignatureBitmap();
                byte[] signBytes = compressBitmap(bmp);
                String signBase64 = Base64Utils.encode(signBytes);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cardImage", signBase64);
                    // The Base64 string is decoded back to bytes before signing, so the signed
                    // input is the image data rather than its text form. If a put throws
                    // JSONException, the object is still wrapped with whatever fields were added.
                    jsonObject.put("imageSign", CryptoUtils.getInstance().sign(Base64Util.decode(signBase64)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("sign", toSuccessJson(jsonObject));
                setResult(34, resultIntent);
                finish();
                break;
            case R.id.backTV:
                Intent backIntent = new Intent();
                // Back does not use RESULT_CANCELED; it reports code "1111" with empty data under
                // the same result code 34.
                backIntent.putExtra("sign", toSignedJson(""));
                setResult(34, backIntent);
                finish();
                break;
        }
    }

    public static String toSignedJson(Object object) {
        return buildResultJson("1111", object);
    }

    public static String toSuccessJson(Object object) {
        return buildResultJson("0000", object);
    }

    /**
     * Returns null, after logging, if building the JSON throws.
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

    // Counts how often the pattern occurs in the input
    public static int countMatches(String input, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        int count = 0;
        while (matcher.find())
            count++;
        return count;
    }
}
