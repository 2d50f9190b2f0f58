package com.zhihu.matisse.wrs;

/**
 * What the picker's capture entry does: take a photo, record a video, or first ask which. The
 * module sets it before each picker start; the picker reads it when the entry is tapped.
 */
public class ImageVideoMgr {

    public static final int CAPTURE_IMAGE = 0;
    public static final int CAPTURE_VIDEO = 1;
    public static final int CAPTURE_DIALOG = 2;

    private static int captureMode = CAPTURE_IMAGE;

    public static void dialogSelectCaptureImageOrCaptureVideo() {
        captureMode = CAPTURE_DIALOG;
    }

    public static void onlyCaptureImage() {
        captureMode = CAPTURE_IMAGE;
    }

    public static void onlyCaptureVideo() {
        captureMode = CAPTURE_VIDEO;
    }

    /** Back to the picker's default, photo capture. */
    public static void reset() {
        captureMode = CAPTURE_IMAGE;
    }

    public static int getCaptureMode() {
        return captureMode;
    }
}
