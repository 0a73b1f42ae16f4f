package com.altatia.proxyclientforvk.ui.component.inner;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class MyChromeClient extends WebChromeClient {
	// Hidden WebChromeClient callback on older platforms; cancels every file chooser request.
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		// Answering null ends the request, so the page is not left waiting for a file.
		uploadFile.onReceiveValue(null);
	}
}
