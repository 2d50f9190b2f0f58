/*
 * Tests ImagePickerPlugin's selectImage flow through the shared helpers, each with a different
 * options JSON, checking the picker's start extras, the crop request and the callback answers.
 * Every answer the module gives is appended to answers in call order, and the tests compare the
 * list's string form, so both the content and the number of answers count. Codes seen here are 0
 * with a files list, -1 for a refusal or an error, and -2 for a cancel.
 */
package com.ixlevan.uniplugin.imagepicker;

import static com.ixlevan.uniplugin.imagepicker.ImagePickerExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerPluginTest {

    private final List<Object> answers = new ArrayList<>();

    /**
     * Creates empty files with the given names, which is enough because the picker lists files by
     * name only. It then grants the permissions and opens the picker the module started; the page
     * must come from select first.
     */
    private MatisseActivity picker(Page page, String... names) throws Exception {
        File pictures = pictures();
        for (String name : names) new File(pictures, name).createNewFile();
        answerPermissions(page, true);
        return open(page, MatisseActivity.class);
    }

    /**
     * Sorted so that the comparison does not depend on the iteration order of the type set the
     * module passed.
     */
    private static String types(MatisseActivity picker) {
        List<String> types = picker.getIntent().getStringArrayListExtra(MatisseActivity.EXTRA_TYPES);
        Collections.sort(types);
        return types.toString();
    }

    private String path(String name) {
        return new File(pictures(), name).getPath();
    }

    @Test
    public void picksTheTickedImagesInListOrderWithoutCropAboveOne() throws Exception {
        Page page = select("{\"maxCount\":2,\"allowCrop\":true}", answers::add);
        MatisseActivity picker = picker(page, "a.jpg", "b.png", "c.jpg", "d.mp4");
        Intent asked = picker.getIntent();
        // With no picking flags given, the picker gets the four image types, the capture entry is
        // on and the orientation is portrait.
        assertEquals("[image/gif, image/jpeg, image/png, image/webp]", types(picker));
        assertEquals(2, asked.getIntExtra(MatisseActivity.EXTRA_MAX, 0));
        assertTrue(asked.getBooleanExtra(MatisseActivity.EXTRA_CAPTURE, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, picker.getRequestedOrientation());
        // With maxCount 2, c.jpg and then b.png stay ticked, and a.jpg is undone as the third.
        // d.mp4 is not listed because only image types were asked for. The answer puts b.png
        // before c.jpg, the picker's list order, and no crop starts for two files.
        tap(picker, "c.jpg");
        tap(picker, "b.png");
        tap(picker, "a.jpg");
        tap(picker, "Apply");
        handBack(page, picker);
        assertEquals("[{\"code\":0,\"files\":[{\"path\":\"" + path("b.png") + "\"},{\"path\":\"" + path("c.jpg") + "\"}]}]",
                answers.toString());
    }

    @Test
    public void refusedPermissionsAnswerOnce() {
        // A refusal is answered -1 once, and the later cancel under request code 321 adds nothing.
        // A second page receiving request code 324 with no permissions and no results is also
        // answered -1.
        Page page = select("{}", answers::add);
        answerPermissions(page, false);
        page.module.onActivityResult(321, Activity.RESULT_CANCELED, null);
        select("{}", answers::add).module.onRequestPermissionsResult(324, new String[0], new int[0]);
        assertEquals("[{\"code\":-1}, {\"code\":-1}]", answers.toString());
    }

    @Test
    public void nothingPicked() throws Exception {
        // A cancel answers -2, and a later Apply with nothing ticked still answers 0 with no files
        // key, so both answers appear.
        Page page = select("{\"maxCount\":1}", answers::add);
        MatisseActivity picker = picker(page, "a.jpg");
        page.module.onActivityResult(321, Activity.RESULT_CANCELED, null);
        tap(picker, "Apply");
        handBack(page, picker);
        assertEquals("[{\"code\":-2}, {\"code\":0}]", answers.toString());
    }

    @Test
    public void landscapeVideoOnly() throws Exception {
        // +land makes the device landscape before the page is built, and the picker's requested
        // orientation follows it. With maxCount unset, the maximum is 1.
        RuntimeEnvironment.setQualifiers("+land");
        Page page = select("{\"allowPickingImage\":false,\"allowPickingVideo\":true}", answers::add);
        MatisseActivity picker = picker(page);
        assertEquals("[video/3gpp, video/mp4]", types(picker));
        assertEquals(1, picker.getIntent().getIntExtra(MatisseActivity.EXTRA_MAX, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, picker.getRequestedOrientation());
    }

    @Test
    public void cropsTheOnePickedImage() throws Exception {
        // ratio 2 is checked as Y/X = 0.5, so X is twice Y. The output is the page's cache folder
        // under the input's name, and the compression format is JPEG.
        Page page = select("{\"maxCount\":1,\"allowCrop\":true,\"ratio\":2,\"cropMode\":\"circle\"}", answers::add);
        MatisseActivity picker = picker(page, "a.jpg");
        tap(picker, "a.jpg");
        tap(picker, "Apply");
        handBack(page, picker);
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        File out = new File(page.getCacheDir(), "a.jpg");
        assertEquals(Uri.fromFile(new File(path("a.jpg"))), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(Uri.fromFile(out), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        assertEquals(0.5f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0) / crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 1e-6);
        assertTrue(crop.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, false));
        assertEquals("JPEG", crop.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME));
        // The same crop intent gets three results in turn: OK gives 0 with the output path, cancel
        // gives -2, and UCrop.RESULT_ERROR gives -1 with the error's message as msg.
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(out)));
        shadowOf(page).receiveResult(crop, Activity.RESULT_CANCELED, null);
        shadowOf(page).receiveResult(crop, UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new RuntimeException("bad")));
        assertEquals("[{\"code\":0,\"files\":[{\"path\":\"" + out.getPath() + "\"}]}, {\"code\":-2}, {\"msg\":\"bad\",\"code\":-1}]", answers.toString());
    }

    @Test
    public void bitmapToBase64GivesPng() {
        // Round trip: the Base64 text decodes to bytes that BitmapFactory reads back as a 3 by 2
        // image, and a null bitmap gives null.
        byte[] png = Base64.decode(ImagePickerPlugin.bitmapToBase64(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
        assertNull(ImagePickerPlugin.bitmapToBase64(null));
    }
}
