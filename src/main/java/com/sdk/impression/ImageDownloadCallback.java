/*
 * Download callback that decodes the downloaded file and puts the bitmap in the ImageView given at
 * construction. A file that fails to decode sets a null bitmap, and a download error leaves the
 * view untouched.
 */
package com.sdk.impression;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.sdk.ad.ErrorCode;
import com.sdk.imp.cache.ResourceCache;

final class ImageDownloadCallback implements ResourceCache.DownloadCallback {

    final ImageView imageView;

    ImageDownloadCallback(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onSuccess(String uri, String filePath, boolean isGif) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
    }

    @Override
    public void onError(String uri, ErrorCode errorCode) {
    }
}
