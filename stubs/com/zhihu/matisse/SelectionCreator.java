// Stand-in for Matisse's selection builder: it puts the options into the stand-in screen's Intent.
// The options that only shape the real grid are taken and ignored.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {

    private final Activity activity;
    private final Intent intent;

    SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
        this.activity = activity;
        ArrayList<String> types = new ArrayList<>();
        for (MimeType type : mimeTypes) {
            types.add(type.toString());
        }
        intent = new Intent(activity, MatisseActivity.class).putStringArrayListExtra(MatisseActivity.EXTRA_TYPES, types);
    }

    public SelectionCreator capture(boolean enable) {
        intent.putExtra(MatisseActivity.EXTRA_CAPTURE, enable);
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) throw new IllegalArgumentException("maxSelectable must be at least 1");
        intent.putExtra(MatisseActivity.EXTRA_MAX, maxSelectable);
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) {
        intent.putExtra(MatisseActivity.EXTRA_PUBLIC, strategy.isPublic)
                .putExtra(MatisseActivity.EXTRA_AUTHORITY, strategy.authority)
                .putExtra(MatisseActivity.EXTRA_DIRECTORY, strategy.directory);
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        intent.putExtra(MatisseActivity.EXTRA_ORIENTATION, orientation);
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    /**
     * No range check here; Matisse throws IllegalArgumentException for a scale outside (0, 1].
     */
    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        intent.putExtra(MatisseActivity.EXTRA_THEME, themeId);
        return this;
    }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        return this;
    }

    public void forResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
