/*
 * Launches the system video recorder, which writes to a timestamped .mp4 file shared through a
 * FileProvider Uri, and keeps that file's path and Uri for the caller to read once the result
 * arrives. The Activity and optional Fragment are held weakly. The result is routed to the
 * Fragment when one was given, otherwise to the Activity. setCaptureStrategy must be called before
 * dispatchCaptureIntent, because both the file location and the FileProvider authority come from
 * it.
 */
package com.zhihu.matisse.wrs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoMediaStoreCompat {

    /**
     * Weak references keep this object from holding the Activity or Fragment alive. get() can
     * return null once either has been collected.
     */
    private final WeakReference<Activity> mContext;
    private final WeakReference<Fragment> mFragment;

    /**
     * Set only when a file was created and the recorder was launched; otherwise the previous
     * values remain.
     */
    private Uri mCurrentPhotoUri;
    private String mCurrentPhotoPath;

    public VideoMediaStoreCompat(Activity activity) {
        mContext = new WeakReference<>(activity);
        mFragment = null;
    }

    public VideoMediaStoreCompat(Activity activity, Fragment fragment) {
        mContext = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
    }

    /**
     * Asks the application's PackageManager whether the device reports a camera.
     */
    public static boolean hasCameraFeature(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private CaptureStrategy mCaptureStrategy;

    public void setCaptureStrategy(CaptureStrategy strategy) {
        mCaptureStrategy = strategy;
    }

    /**
     * Nothing is launched, and no result reaches requestCode, if no app handles
     * ACTION_VIDEO_CAPTURE or createVideoFile yields null. setCaptureStrategy must be called
     * first.
     */
    public void dispatchCaptureIntent(Context context, int requestCode) {
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Set the video quality: 0 for low quality, 1 for high quality
        videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        if (videoCaptureIntent.resolveActivity(context.getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (videoFile != null) {
                mCurrentPhotoPath = videoFile.getAbsolutePath();
                mCurrentPhotoUri = FileProvider.getUriForFile(mContext.get(),
                        mCaptureStrategy.authority, videoFile);
                videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                videoCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Before Lollipop, the intent's grant flags do not reach the app handling
                // EXTRA_OUTPUT, so every matching package gets an explicit read and write grant on
                // the Uri.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ResolveInfo> resInfoList = context.getPackageManager()
                            .queryIntentActivities(videoCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, mCurrentPhotoUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // With a Fragment, the result goes to the Fragment's onActivityResult rather than
                // the Activity's.
                if (mFragment != null) {
                    mFragment.get().startActivityForResult(videoCaptureIntent, requestCode);
                } else {
                    mContext.get().startActivityForResult(videoCaptureIntent, requestCode);
                }
            }
        }
    }

    private File createVideoFile() throws IOException {
        // The timestamp is precise only to the second, so two captures within the same second
        // produce the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = String.format("VIDEO_%s.mp4", timeStamp);
        File storageDir;
        // A public strategy writes to the shared Pictures directory, creating it if needed.
        // Otherwise the app-specific external Pictures directory is used.
        if (mCaptureStrategy.isPublic) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!storageDir.exists()) storageDir.mkdirs();
        } else {
            storageDir = mContext.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        // An optional subdirectory from the strategy, created if absent.
        if (mCaptureStrategy.directory != null) {
            storageDir = new File(storageDir, mCaptureStrategy.directory);
            if (!storageDir.exists()) storageDir.mkdirs();
        }

        File tempFile = new File(storageDir, videoFileName);
        // Handle the situation that user's external storage is not ready
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }

        return tempFile;
    }

    public Uri getCurrentPhotoUri() {
        return mCurrentPhotoUri;
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

}
