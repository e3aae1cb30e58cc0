package com.zendara.beacon.ImageLoader;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Image Loader target for a RoundedImageView; the view rounds whatever bitmap it is given.
 */
public class RoundedViewAware extends ImageViewAware {
    /**
     * Accepts only a RoundedImageView, so the rounding always comes from the view.
     */
    public RoundedViewAware(RoundedImageView imageView) {
        super(imageView);
    }
}
