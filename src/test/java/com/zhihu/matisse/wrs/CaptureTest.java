/*
 * Tests the picker's Capture entry as the module configures it, and VideoMediaStoreCompat on its
 * own. The tests check which camera or recorder intent starts, where the recorded file goes, which
 * request code comes back, and when nothing starts. Video tests call recorderApp first, because
 * without a registered recorder no start is recorded. The page field holds the page from the last
 * capture() call, which handBack needs.
 */
package com.zhihu.matisse.wrs;

import static com.ixlevan.uniplugin.imagepicker.ImagePickerExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Keeps the request code of the last result delivered to it, showing that a start made for a
     * fragment returns to that fragment with its own code.
     */
    public static class Target extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    private final List<Object> answers = new ArrayList<>();
    private Page page;

    /**
     * Registers an activity handling ACTION_VIDEO_CAPTURE so that the recorder intent resolves.
     * CATEGORY_DEFAULT is needed because implicit activity intents match only filters that list
     * it.
     */
    private static void recorderApp() {
        ComponentName recorder = new ComponentName("camera.app", "camera.app.Recorder");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recorder);
        packages.addIntentFilterForActivity(recorder, filter);
    }

    /**
     * Builds a page from the options, grants the permissions, opens the picker and taps Capture.
     * The page is kept in the field for handBack.
     */
    private MatisseActivity capture(String options) {
        page = select(options, answers::add);
        answerPermissions(page, true);
        MatisseActivity picker = open(page, MatisseActivity.class);
        tap(picker, "Capture");
        return picker;
    }

    /**
     * Sets the strategy before dispatching with request code 5, the code that later asserts read
     * back.
     */
    private static VideoMediaStoreCompat record(VideoMediaStoreCompat compat, CaptureStrategy strategy, Activity activity) {
        compat.setCaptureStrategy(strategy);
        compat.dispatchCaptureIntent(activity, 5);
        return compat;
    }

    @Test
    public void photoOnlyStartsTheCameraAndBothAskFirst() {
        pictures();
        // With {}, only photos are captured: a camera intent starts at once, with its output Uri
        // under the com.lx.tc authority.
        Intent camera = shadowOf(capture("{}")).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.lx.tc", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // With allowTakeVideo also on, nothing starts. A Photo/Video choice is shown instead, with
        // Video as the second item.
        assertNull(shadowOf(capture("{\"allowTakeVideo\":true}")).getNextStartedActivityForResult());
        assertEquals("Video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
    }

    @Test
    public void recordedVideoIsAnswered() {
        File pictures = pictures();
        recorderApp();
        MatisseActivity picker = capture("{\"allowTakePicture\":false,\"allowTakeVideo\":true}");
        Intent video = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        String name = ((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The name is VIDEO_, eight date digits, an underscore, six time digits and .mp4.
        assertTrue(name, name.matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        // The recorder returns OK with no data. The picker answers from the path it kept, and
        // handBack carries that path to the module as the one file in Pictures.
        shadowOf(picker).receiveResult(video, Activity.RESULT_OK, null);
        handBack(page, picker);
        assertEquals("[{\"code\":0,\"files\":[{\"path\":\"" + new File(pictures, name) + "\"}]}]", answers.toString());
    }

    @Test
    public void recordsIntoPublicOrOwnPictures() {
        File pictures = pictures();
        recorderApp();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A public strategy writes into the public Pictures folder, and the started intent's
        // output Uri equals the one the compat reports.
        VideoMediaStoreCompat compat = record(new VideoMediaStoreCompat(activity), new CaptureStrategy(true, "com.lx.tc"), activity);
        assertEquals(pictures, new File(compat.getCurrentPhotoPath()).getParentFile());
        assertEquals(compat.getCurrentPhotoUri(), shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Reusing the compat with a private strategy and directory clips puts the file in the
        // app's own external Pictures/clips, and the start still carries code 5.
        record(compat, new CaptureStrategy(false, "com.lx.tc", "clips"), activity);
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "clips"), new File(compat.getCurrentPhotoPath()).getParentFile());
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void fragmentGetsTheResult() {
        pictures();
        recorderApp();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Target fragment = new Target();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "target").commitNow();
        record(new VideoMediaStoreCompat(activity, fragment), new CaptureStrategy(true, "com.lx.tc"), activity);
        // The result goes to the activity under the start that was recorded and reaches the
        // fragment with its original code 5.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(5, fragment.requestCode);
    }

    @Test
    public void nothingStartsWithoutRecorderOrMountedStorage() {
        pictures();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With no recorder registered, nothing starts.
        record(new VideoMediaStoreCompat(activity), new CaptureStrategy(true, "com.lx.tc"), activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        recorderApp();
        // With a recorder but the root unmounted, nothing starts and no path is set.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_UNMOUNTED);
        VideoMediaStoreCompat compat = record(new VideoMediaStoreCompat(activity), new CaptureStrategy(true, "com.lx.tc"), activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(compat.getCurrentPhotoPath());
    }
}
