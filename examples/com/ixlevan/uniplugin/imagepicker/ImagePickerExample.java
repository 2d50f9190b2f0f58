/*
 * Runs one whole image pick as a script under Robolectric. It writes small images into a fresh
 * public Pictures folder, has a Page activity call selectImage, answers the permission request and
 * opens the picker screen the module started. It then ticks files, taps Apply and returns the
 * picker's result to the page, printing the crop request if one followed. The tests import the
 * static helpers and use them in the same order: select before answerPermissions, pictures before
 * the picker opens, open after answerPermissions, and handBack only once the picker has finished.
 */
package com.ixlevan.uniplugin.imagepicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.ui.MatisseActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The start: plays the uni-app host around ImagePickerPlugin, and the device and the user from -D
 * inputs (options, files, pick, grant), under Robolectric. One printed line a step.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {

    /** The host's page: forwards its results to the module, as the uni-app runtime does. */
    public static class Page extends Activity {
        public ImagePickerPlugin module = new ImagePickerPlugin();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Mounts a new device's storage and returns its public Pictures folder. */
    public static File pictures() {
        try {
            // FileProvider keeps the path roots of each authority in this static cache, and each
            // Robolectric test gets new storage folders. A cache left over from an earlier test
            // would map files against that test's roots, so it is emptied before every new device.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The state is set globally and also for the root path, so both forms of the storage check
        // see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        // Puts the public folders, Pictures included, inside the mounted root.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs leaves an existing folder and its files alone, so calling pictures() again in one
        // test keeps what was already written.
        pictures.mkdirs();
        return pictures;
    }

    /** The host: a page whose module runs selectImage with the options. */
    public static Page select(String options, UniJSCallback callback) {
        Page page = Robolectric.setupActivity(Page.class);
        // The module is given an instance wrapping this page before selectImage runs.
        page.module.mUniSDKInstance = new UniSDKInstance(page);
        page.module.selectImage(JSON.parseObject(options), callback);
        return page;
    }

    /** The user answers the page's permission request, and its screen closes. */
    public static void answerPermissions(Page page, boolean grant) {
        // Pops the start that the permission request recorded, so that a later open() reads the
        // picker's start instead.
        shadowOf(page).getNextStartedActivityForResult();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // One result per permission asked, all the same value, so a refusal denies every
        // permission rather than only some.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The screen that an activity started, built as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Pops the next start the activity recorded and runs create, start and resume on the
        // screen with that exact intent, so the screen reads the module's extras. When nothing was
        // started, .intent throws a NullPointerException.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the view that shows the text. */
    public static void tap(Activity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // "a.jpg" would also find "aa.jpg".
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Only an exact match is clicked. An unknown text clicks nothing, and two views with the
        // same text are both clicked.
        for (View view : views) if (text.contentEquals(((TextView) view).getText())) view.performClick();
    }

    /** Hands the result of the screen that the page started back to the page. */
    public static void handBack(Activity from, Activity screen) {
        // Robolectric looks up the request code under which that intent was started, then calls
        // the page's onActivityResult, which forwards to the module.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void run() throws Exception {
        // Unset properties give the defaults: at most two files, and the three files a.jpg, b.png
        // and c.jpg.
        String options = System.getProperty("options", "{\"maxCount\":2}");
        String[] files = System.getProperty("files", "a.jpg,b.png,c.jpg").split(",");
        File pictures = pictures();
        for (String name : files) {
            // 4×4 bitmaps give files with real encoded content. Names ending in .png become PNG
            // and all others JPEG at quality 90, so a.jpg and c.jpg are JPEG and b.png is PNG.
            Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        System.out.println("device: Pictures holds " + String.join(", ", files));
        System.out.println("host: selectImage " + options);
        Page page = select(options, result -> System.out.println("callback: " + result));
        // Any value but exactly "false", unset included, grants.
        boolean grant = !"false".equals(System.getProperty("grant"));
        System.out.println("user: " + (grant ? "grants" : "refuses") + " the permissions");
        answerPermissions(page, grant);
        // The module answers a refusal through the callback during answerPermissions, so nothing
        // further is driven.
        if (!grant) return;
        Activity picker = open(page, MatisseActivity.class);
        // Defaults to the first file. A name that is not listed ticks nothing, because tap finds
        // no view.
        String[] pick = System.getProperty("pick", files[0]).split(",");
        System.out.println("user: ticks " + String.join(", ", pick) + " in the picker and applies");
        // The picker undoes ticks beyond the maximum. With maxCount 2 and pick a.jpg,b.png,c.jpg,
        // a and b stay ticked and c is unticked as the third.
        for (String name : pick) tap(picker, name);
        tap(picker, "Apply");
        handBack(page, picker);
        // peek leaves the start recorded. The crop line appears only when the module's next start
        // carries UCrop's request code; otherwise the answer already reached the callback at
        // handBack.
        ShadowActivity.IntentForResult crop = shadowOf(page).peekNextStartedActivityForResult();
        if (crop != null && crop.requestCode == UCrop.REQUEST_CROP) {
            Intent in = crop.intent;
            System.out.println("crop: " + in.getParcelableExtra(UCrop.EXTRA_INPUT_URI) + " into "
                    + in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI) + ", aspect "
                    + in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) + " : " + in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0)
                    + ", circle " + in.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, false)
                    + ", " + in.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME));
        }
    }
}
