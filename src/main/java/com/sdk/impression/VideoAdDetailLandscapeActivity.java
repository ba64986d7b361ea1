package com.sdk.impression;

/**
 * The end card after a landscape video: the same page as VideoAdDetailActivity, declared as its
 * own Activity so the manifest can hold it in landscape.
 */
public class VideoAdDetailLandscapeActivity extends VideoAdDetailActivity {
}
