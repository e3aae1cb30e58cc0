package com.zendara.beacon.ImageLoader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zendara.beacon.R;

/**
 * Display options for kid and person photos. All of them cache on disk, because the map and radar
 * screens read the photos back from the disk cache.
 */
public class ImageLoaderWrapper {
    /**
     * Created on the first getWrapper call and shared afterwards, so the four option sets below
     * are built once per process.
     */
    private static ImageLoaderWrapper mWrapper = null;

    private final DisplayImageOptions mOptions;
    private final DisplayImageOptions mOptionsOfNoLoading;
    private final DisplayImageOptions mPersonOptions;
    private final DisplayImageOptions mPersonOfNoLoadingOptions;

    private ImageLoaderWrapper() {
        // The four sets differ only in the placeholder drawable and in whether that placeholder
        // also shows while loading.
        mOptions = build(R.drawable.detail_default_icon, true);
        mOptionsOfNoLoading = build(R.drawable.detail_default_icon, false);
        mPersonOptions = build(R.drawable.person_defult, true);
        mPersonOfNoLoadingOptions = build(R.drawable.person_defult, false);
    }

    public static ImageLoaderWrapper getWrapper() {
        if (mWrapper == null) {
            mWrapper = new ImageLoaderWrapper();
        }
        return mWrapper;
    }

    /**
     * The placeholder is shown for an empty uri and a failed load, and while loading only when
     * bLoading is set; the NoLoading options are for views refreshed often, which keep the old
     * image until the new one is there.
     */
    private static DisplayImageOptions build(int placeholder, boolean bLoading) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (bLoading) {
            builder.showImageOnLoading(placeholder);
        }
        // Memory and disk caching are on for every set, so switching a view between the loading
        // and NoLoading variants never loses the disk copy.
        return builder.showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /** Kid photos. */
    public DisplayImageOptions getOptions() {
        return mOptions;
    }

    /** Kid photos without a loading placeholder. */
    public DisplayImageOptions getOptionsOfNoLoading() {
        return mOptionsOfNoLoading;
    }

    /** Keeper and user photos. */
    public DisplayImageOptions getPersonOptions() {
        return mPersonOptions;
    }

    /** Keeper and user photos without a loading placeholder. */
    public DisplayImageOptions getPersonOfNoLoadingOptions() {
        return mPersonOfNoLoadingOptions;
    }
}
