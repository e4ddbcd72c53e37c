/*
 * Hosts a WebView that loads the address passed in the "url" extra, shows the page title in the
 * header, and answers the page's file-upload requests. When the page asks for a file, the chrome
 * client stores its callback in one of two fields and opens a three-option dialog. The gallery and
 * file options start a picker with request code 128, and the camera option starts a capture with
 * code 129. onActivityResult then hands the chosen URI or URIs, or null, to whichever callback is
 * pending and clears that field so each request is answered once. Dismissing the dialog without a
 * choice answers with null.
 */
package com.next.pay.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dd.engine.utils.PhotoUtil;
import com.jfpal.kaidianbao.R;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class OnlineServiceWebViewActivity extends Activity implements View.OnClickListener {

	private WebView webView;
	private String url;
	private TextView backTextView, titleTextView;
	/**
	 * Callback from onShowFileChooser, which expects an array of URIs; non-null only while a
	 * request waits for an answer.
	 */
	private ValueCallback<Uri[]> uploadMessageArray;
	/**
	 * Single-URI callback stored by the openFileChooser overloads; it follows the same
	 * set-then-clear rule as uploadMessageArray.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Absolute path of the file created in openCamera, read back under request 129 when the result
	 * intent carries no URI.
	 */
	private String cameraImagePath;

	/**
	 * Accepts any MIME type; its result shares request code 128 and the same handling as
	 * chooseImage.
	 */
	private void chooseFile() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		// 128: file chooser request
		startActivityForResult(Intent.createChooser(i, "文件选择"), 128);
	}

	private void chooseImage() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "图片选择"), 128);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancel and RESULT_FIRST_USER are treated alike: every pending callback gets null and is
		// cleared, so the page's request is closed instead of left open.
		if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_FIRST_USER) {
			PhotoUtil.onResultCanceled(this);
			if (uploadMessageArray != null) {
				uploadMessageArray.onReceiveValue(null);
				uploadMessageArray = null;
			}
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}
			return;
		}

		// Nothing is pending, for example after the dialog was already cancelled, so there is no
		// one to deliver to.
		if (uploadMessage == null && uploadMessageArray == null) {
			return;
		}
		// Any remaining code other than RESULT_OK is also answered with null.
		if (resultCode != Activity.RESULT_OK) {
			if (uploadMessageArray != null) {
				uploadMessageArray.onReceiveValue(null);
				uploadMessageArray = null;
			}
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}
			return;
		}

		// 129: camera capture request
		if (requestCode == 129) {
			// Prefer a URI returned in the intent. Otherwise use the file the camera was told to
			// write. cameraUri stays null when neither exists.
			Uri cameraUri = null;
			if (data != null && data.getData() != null) {
				cameraUri = data.getData();
			}
			if (cameraUri == null && fileExists(cameraImagePath)) {
				cameraUri = Uri.fromFile(new File(cameraImagePath));
			}

			if (uploadMessageArray != null) {
				// The array callback gets exactly one element, which can itself be null when
				// neither the intent nor the saved file gave a URI.
				uploadMessageArray.onReceiveValue(new Uri[] { cameraUri });
				uploadMessageArray = null;
			} else if (uploadMessage != null) {
				uploadMessage.onReceiveValue(cameraUri);
				uploadMessage = null;
			}

		} else if (requestCode == 128) {

			// Used only by the single-URI path; the array path reads data itself in
			// sendFileChooserResult so it can take multi-select clip data.
			Uri result = data == null ? null : data.getData();

			if (uploadMessageArray != null) {
				sendFileChooserResult(data);
			} else if (uploadMessage != null) {
				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back label is wired to this listener, so no other id needs a case.
		switch (v.getId()) {
		case R.id.view_action_left_tv:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_back1);
		initViews();
	}

	/**
	 * Item order matters: index 0 is gallery, 1 camera, 2 file, matching the switch in
	 * handleChooserOption. Picking an item calls dismiss, which does not fire onCancel, so only a
	 * back press or outside tap answers null here.
	 */
	private void showChooserDialog() {
		String[] features = new String[] { "相册", "拍照", "文件" };

		new AlertDialog.Builder(this).setItems(features, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleChooserOption(which);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (uploadMessageArray != null) {
					uploadMessageArray.onReceiveValue(null);
					uploadMessageArray = null;
				}
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}
			}
		}).show();
	}

	/**
	 * The path is saved before launch so the 129 result can fall back to it. From Android N on,
	 * the URI comes from FileProvider with authority packageName + ".provider" and the camera gets
	 * read permission; earlier versions use a plain file URI. A null URI returns without starting
	 * the camera.
	 */
	private void openCamera() {
		File imageFile = PhotoUtil.createImageFile();
		cameraImagePath = imageFile.getAbsolutePath();
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 将拍摄的照片保存到指定的路径
			camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", imageFile);
		} else {
			imageUri = Uri.fromFile(imageFile);
		}
		if (imageUri == null) {
			return;
		}
		camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(camera, 129);
	}

	@SuppressLint("NewApi")
	private void initWebSettings() {
		WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are on for the page, while the three file-access settings
		// below are off, keeping file URLs away from it.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		webSettings.setSupportZoom(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDisplayZoomControls(false);
		webView.setLongClickable(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setDrawingCacheEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String str) {
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleTextView.setText(title);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				uploadMessageArray = filePathCallback;
				showChooserDialog();
				return true;
			}

			// Legacy file chooser entry points
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				uploadMessage = uploadMsg;
				showChooserDialog();
			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				uploadMessage = uploadMsg;
				showChooserDialog();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				uploadMessage = uploadMsg;
				showChooserDialog();
			}
		});
	}

	public void initViews() {
		url = getIntent().getStringExtra("url");
		backTextView = findViewById(R.id.view_action_left_tv);
		backTextView.setOnClickListener(this);
		titleTextView = findViewById(R.id.order_list_title);
		webView = findViewById(R.id.web_view);
		initWebSettings();
	}

	/**
	 * Values outside 0 to 2 fall through and start nothing.
	 */
	public void handleChooserOption(int which) {
		switch (which) {
		case 0:
			chooseImage();
			break;
		case 1:
			openCamera();
			break;
		case 2:
			chooseFile();
			break;
		}
	}

	/**
	 * Returns false if the file is missing or if building the File throws. For example, a null
	 * path, as when openCamera never ran, makes new File throw NullPointerException, which is
	 * caught and gives false.
	 */
	public static boolean fileExists(String imagePath) {
		boolean res = true;
		File f = null;
		try {
			f = new File(imagePath);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void sendFileChooserResult(Intent data) {
		Uri[] results = null;

		if (data != null) {
			String dataStr = data.getDataString();
			ClipData clip = data.getClipData();
			if (clip != null) {
				results = new Uri[clip.getItemCount()];
				for (int i = 0; i < clip.getItemCount(); i++) {
					results[i] = clip.getItemAt(i).getUri();
				}
			}
			if (dataStr != null) {
				results = new Uri[] { Uri.parse(dataStr) };
			}
		}
		uploadMessageArray.onReceiveValue(results);
		uploadMessageArray = null;
	}
}
