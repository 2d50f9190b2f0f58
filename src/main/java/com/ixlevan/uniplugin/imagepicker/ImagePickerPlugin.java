/*
 * Lets JS pick images or videos through Matisse and, for a single image, crop it with UCrop.
 * selectImage stores the options and callback in fields, and checkPermission then either requests
 * runtime permissions or opens the picker. The picker's result comes back through
 * onActivityResult, which either reports file paths to JS or starts a crop whose result returns
 * there too. Every step reads the options and callback from shared fields, so each one acts on
 * what the latest selectImage call stored. bitmapToBase64 is a standalone static helper.
 */
package com.ixlevan.uniplugin.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.wrs.ImageVideoMgr;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagePickerPlugin extends UniModule {

    /**
     * Callback from the latest selectImage call; a new call replaces it. sendResult sets it to
     * null after invoking it, while onActivityResult leaves it in place.
     */
    private UniJSCallback jsCallback;

    /**
     * onActivityResult tells picker and crop results apart by request code alone, so this code and
     * image_request_code must stay distinct from each other and from UCrop.REQUEST_CROP.
     */
    private int permission_request_code = 324;

    private int image_request_code = 321;

    /**
     * JS options kept across the asynchronous permission, picker and crop steps. The keys read are
     * maxCount, allowCrop, ratio, cropMode and the four allow* flags.
     */
    private JSONObject options;

    /**
     * Runs on the UI thread. The options and callback are stored before checkPermission because
     * every later step reads them from the fields.
     */
    @UniJSMethod(uiThread = true)
    public void selectImage(JSONObject options, UniJSCallback callback) {
        this.options = options;
        this.jsCallback = callback;

        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permission_request_code) {
            // Only the first result is checked, and it belongs to CAMERA. The other three
            // permissions do not decide whether the picker opens. A denial, or a cancelled request
            // with no results, reports code -1 through sendResult, which also clears jsCallback.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startPickerImageBusiness();
            else
                sendResult(-1, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes sent to JS: 0 with "files" on success, 0 without "files" when nothing was
        // picked, -2 when no result Intent came back from the picker or the crop screen, and -1 on
        // a crop error or permission denial.
        if (requestCode == image_request_code) {
            if (data != null) {
                List<Uri> mSelected = Matisse.obtainResult(data);
                List<String> mSelectedPath = Matisse.obtainPathResult(data);
                if (mSelected != null && mSelected.size() > 0) {
                    // Cropping happens only when maxCount is exactly 1, allowCrop is true and
                    // exactly one item came back; every other case reports the paths directly.
                    Integer maxCount = options.getInteger("maxCount");
                    Boolean allowCrop = options.getBoolean("allowCrop");
                    if (maxCount != null && maxCount == 1 && allowCrop != null && allowCrop && mSelected.size() == 1) {
                        // Keeps the last path segment, so "/storage/DCIM/a.jpg" gives "a.jpg".
                        // startCrop reuses that name in the cache directory, so repeated crops of
                        // one file share an output path.
                        String name = mSelectedPath.get(0).split("/")[mSelectedPath.get(0).split("/").length - 1];
                        startCrop(mSelected.get(0), name);
                    } else {
                        if (jsCallback != null) {
                            JSONObject res = new JSONObject();
                            res.put("code", 0);
                            JSONArray files = new JSONArray();
                            res.put("files", files);
                            if (mSelectedPath != null && mSelectedPath.size() > 0) {
                                for (int i = 0; i < mSelectedPath.size(); i++) {
                                    JSONObject file = new JSONObject();
                                    files.add(file);
                                    file.put("path", mSelectedPath.get(i));
                                }
                            }
                            jsCallback.invoke(res);
                        }
                    }
                } else {
                    if (jsCallback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", 0);
                        jsCallback.invoke(res);
                    }
                }
            } else {
                if (jsCallback != null) {
                    JSONObject res = new JSONObject();
                    res.put("code", -2);
                    jsCallback.invoke(res);
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
            JSONObject res = new JSONObject();
            res.put("code", data != null ? 0 : -2);
            if (data != null) {
                JSONArray files = new JSONArray();
                res.put("files", files);
                JSONObject file = new JSONObject();
                files.add(file);
                final Uri resultUri = UCrop.getOutput(data);
                // The path JS receives is whatever PathUtils.getRealFilePath gives for the crop
                // output Uri.
                file.put("path", PathUtils.getRealFilePath(getContext(), resultUri));
            }
            if (jsCallback != null) {
                jsCallback.invoke(res);
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            String msg = cropError.getMessage();
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("msg", msg);
            if (jsCallback != null) {
                jsCallback.invoke(res);
            }
        }
    }

    /**
     * Builds the UCrop request from the options and launches it with the host Activity, so its
     * result returns to onActivityResult as UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri sourceUri, String fileName) {
        File file = new File(getContext().getCacheDir(), fileName);
        Uri outputUri = Uri.fromFile(file);
        UCrop ucrop = UCrop.of(sourceUri, outputUri);
        Float ratio = options.getFloat("ratio");
        if (ratio != null) {
            // UCrop takes an x:y pair, so "ratio" is width divided by height. For example, ratio 2
            // gives 1 : 0.5, a frame twice as wide as it is tall.
            ucrop = ucrop.withAspectRatio(1, 1.0f / ratio);
        }

        UCrop.Options option = new UCrop.Options();
        String cropMode = options.getString("cropMode");
        if (!TextUtils.isEmpty(cropMode)) {
            // "square" explicitly turns the circular overlay off. Any other value, or no value,
            // leaves the UCrop default.
            if (cropMode.equals("circle")) {
                option.setCircleDimmedLayer(true);
            } else if (cropMode.equals("square")) {
                option.setCircleDimmedLayer(false);
            }
        }

        // The cropped file is written as JPEG whatever the source format was.
        option.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        ucrop.withOptions(option).start((Activity) mUniSDKInstance.getContext());
    }

    /**
     * From API 23 on, all four permissions are checked at runtime. If any is missing, all four are
     * requested and opening the picker waits for onRequestPermissionsResult. Otherwise the picker
     * opens at once.
     */
    void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int PermissionCAMERA = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            int PermissionWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int PermissionREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int PermissionMOUNT_UNMOUNT_FILESYSTEMS = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);

            if (PermissionCAMERA != PackageManager.PERMISSION_GRANTED || PermissionWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED
                    || PermissionREAD_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED
                    || PermissionMOUNT_UNMOUNT_FILESYSTEMS != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions is an Activity method, so any other context skips the request
                // and goes straight to the picker.
                if (mUniSDKInstance.getContext() instanceof Activity) {
                    ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS},
                            permission_request_code);
                } else {
                    startPickerImageBusiness();
                }
            } else {
                startPickerImageBusiness();
            }
        } else {
            // Below API 23 permissions are granted at install time, so no request is needed.
            startPickerImageBusiness();
        }
    }

    private void startPickerImageBusiness() {
        // A missing "maxCount" gives 1, as maxSelectable accepts no count below 1.
        int maxCount = options.containsKey("maxCount") ? options.getIntValue("maxCount") : 1;
        Boolean allowPickingImageOption = options.getBoolean("allowPickingImage");
        Boolean allowTakePictureOption = options.getBoolean("allowTakePicture");
        Boolean allowTakeVideoOption = options.getBoolean("allowTakeVideo");
        Boolean allowPickingVideoOption = options.getBoolean("allowPickingVideo");

        boolean allowPickingImage = allowPickingImageOption != null ? allowPickingImageOption : true;
        boolean allowTakePicture = allowTakePictureOption != null ? allowTakePictureOption : true;
        boolean allowTakeVideo = allowTakeVideoOption != null ? allowTakeVideoOption : false;
        boolean allowPickingVideo = allowPickingVideoOption != null ? allowPickingVideoOption : false;


        // If both picking flags are false, the set stays empty.
        Set<MimeType> mimeTypeSet = new HashSet<>();
        if (allowPickingImage) {
            mimeTypeSet.addAll(MimeType.ofImage());
        }
        if (allowPickingVideo) {
            mimeTypeSet.addAll(MimeType.ofVideo());
        }

        boolean showSingleMediaType = false;
        // True when exactly one of image or video picking is on. With the defaults (images on,
        // videos off) it is true.
        if (allowPickingImage && !allowPickingVideo || !allowPickingImage && allowPickingVideo) {
            showSingleMediaType = true;
        }

        // Sets ImageVideoMgr's capture mode. Both capture flags choose the dialog, one flag
        // chooses only that kind, and neither resets it.
        if (allowTakePicture && allowTakeVideo) {
            ImageVideoMgr.dialogSelectCaptureImageOrCaptureVideo();
        } else {
            if (allowTakePicture && !allowTakeVideo) {
                ImageVideoMgr.onlyCaptureImage();
            } else if (!allowTakePicture && allowTakeVideo) {
                ImageVideoMgr.onlyCaptureVideo();
            } else {
                ImageVideoMgr.reset();
            }
        }

        // Lock the picker to the current screen orientation
        int orientation = getContext().getResources().getConfiguration().orientation;
        // Any orientation that is not landscape, including undefined, falls back to portrait.
        int orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // The package name serves as the FileProvider authority, and true selects the public
        // storage directory. VideoMediaStoreCompat reads both from CaptureStrategy.
        String packageName = getContext().getPackageName();
        // forResult with image_request_code sends the selection to onActivityResult.
        Matisse.from((Activity) getContext())
                .choose(mimeTypeSet, false)
                .capture(allowTakePicture | allowTakeVideo)
                .countable(true)
                .maxSelectable(maxCount)
                .captureStrategy(new CaptureStrategy(true, packageName))
                .restrictOrientation(orientationMode)
                .showSingleMediaType(showSingleMediaType)
                .thumbnailScale(0.85f)
                .theme(R.style.Matisse_Dracula)
                .autoHideToolbarOnSingleTap(true)
                .originalEnable(true)
                .imageEngine(new GlideEngine())
                .forResult(image_request_code);
    }

    /**
     * Used for permission denial with no image. It clears jsCallback after invoking it, so no
     * later result reaches the same callback.
     */
    private void sendResult(int code, Object image) {
        if (jsCallback != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            if (image != null) {
                res.put("image", image);
            }
            jsCallback.invoke(res);
            jsCallback = null;
        }
    }

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    /**
     * Returns null for a null bitmap or an IOException. PNG is lossless, so the quality value of
     * 100 has no effect. Base64.DEFAULT inserts line breaks into the output. toByteArray still
     * works after close because closing a ByteArrayOutputStream has no effect.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
