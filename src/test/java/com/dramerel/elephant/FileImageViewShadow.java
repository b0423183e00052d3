package com.dramerel.elephant;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: on SDK 35 an ImageView decodes a file: URI through ImageDecoder's file-descriptor
 * source, for which Robolectric 4.18.1 makes no decoder. This loads such a URI from its path, as
 * older Android did; any other URI goes the real way. Registered in robolectric.properties.
 */
@Implements(ImageView.class)
public class FileImageViewShadow extends ShadowView {
    @RealObject
    private ImageView realImageView;

    @Implementation
    protected Drawable getDrawableFromUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return Drawable.createFromPath(uri.getPath());
        }
        return reflector(ImageViewReflector.class, realImageView).getDrawableFromUri(uri);
    }

    @ForType(ImageView.class)
    interface ImageViewReflector {
        @Direct
        Drawable getDrawableFromUri(Uri uri);
    }
}
