// Stand-in for Zhihu Matisse's picker screen: a plain list of the media files in the public Pictures
// and DCIM folders, a tick box each, a "Capture" entry that follows ImageVideoMgr, and "Apply".
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.wrs.ImageVideoMgr;
import com.zhihu.matisse.wrs.VideoMediaStoreCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MatisseActivity extends Activity {

    public static final String EXTRA_TYPES = "types", EXTRA_MAX = "max", EXTRA_CAPTURE = "capture",
            EXTRA_ORIENTATION = "orientation", EXTRA_THEME = "theme", EXTRA_PUBLIC = "public",
            EXTRA_AUTHORITY = "authority", EXTRA_DIRECTORY = "directory";
    private static final int REQUEST_CAPTURE = 24;

    private final List<CheckBox> boxes = new ArrayList<>();
    private CaptureStrategy strategy;
    private Uri captureUri;
    private String capturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        setTheme(intent.getIntExtra(EXTRA_THEME, android.R.style.Theme_Material));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(intent.getIntExtra(EXTRA_ORIENTATION, -1));
        strategy = new CaptureStrategy(intent.getBooleanExtra(EXTRA_PUBLIC, false),
                intent.getStringExtra(EXTRA_AUTHORITY), intent.getStringExtra(EXTRA_DIRECTORY));
        List<String> types = intent.getStringArrayListExtra(EXTRA_TYPES);
        List<String> extensions = new ArrayList<>();
        for (MimeType type : MimeType.values()) {
            if (types.contains(type.toString())) extensions.addAll(type.extensions);
        }
        int max = intent.getIntExtra(EXTRA_MAX, 1);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (intent.getBooleanExtra(EXTRA_CAPTURE, false)) list.addView(button("Capture", v -> capture()));
        for (String folder : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            File[] found = Environment.getExternalStoragePublicDirectory(folder).listFiles();
            if (found == null) continue;
            Arrays.sort(found);
            for (File file : found) {
                String name = file.getName();
                if (!extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) continue;
                CheckBox box = new CheckBox(this);
                box.setText(name);
                // Ticking past the maximum silently unticks the box. Matisse refuses such a tick
                // and shows a message.
                box.setOnCheckedChangeListener((b, checked) -> {
                    if (checked && ticked().size() > max) b.setChecked(false);
                });
                box.setTag(file);
                boxes.add(box);
                list.addView(box);
            }
        }
        list.addView(button("Apply", v -> {
            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();
            // Results follow the list order (Pictures then DCIM, each sorted by name), not the
            // order of ticking that Matisse keeps.
            for (File file : ticked()) {
                uris.add(Uri.fromFile(file));
                paths.add(file.getAbsolutePath());
            }
            finishWith(uris, paths);
        }));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private List<File> ticked() {
        List<File> ticked = new ArrayList<>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) ticked.add((File) box.getTag());
        }
        return ticked;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void capture() {
        if (ImageVideoMgr.getCaptureMode() == ImageVideoMgr.CAPTURE_DIALOG) {
            new AlertDialog.Builder(this).setItems(new String[]{"Photo", "Video"},
                    (dialog, which) -> capture(which == 0 ? ImageVideoMgr.CAPTURE_IMAGE : ImageVideoMgr.CAPTURE_VIDEO)).show();
        } else {
            capture(ImageVideoMgr.getCaptureMode());
        }
    }

    private void capture(int mode) {
        if (mode == ImageVideoMgr.CAPTURE_VIDEO) {
            VideoMediaStoreCompat video = new VideoMediaStoreCompat(this);
            video.setCaptureStrategy(strategy);
            video.dispatchCaptureIntent(this, REQUEST_CAPTURE);
            captureUri = video.getCurrentPhotoUri();
            capturePath = video.getCurrentPhotoPath();
            return;
        }
        File folder = strategy.isPublic ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (strategy.directory != null) folder = new File(folder, strategy.directory);
        folder.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Matisse names photo captures JPEG_ plus the timestamp. Here the prefix is IMAGE_.
        File file = new File(folder, "IMAGE_" + time + ".jpg");
        capturePath = file.getAbsolutePath();
        captureUri = FileProvider.getUriForFile(this, strategy.authority, file);
        // Started without checking that any camera app handles the intent, unlike Matisse, which
        // starts a capture only when the intent resolves.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && capturePath != null) {
            finishWith(new ArrayList<>(Arrays.asList(captureUri)), new ArrayList<>(Arrays.asList(capturePath)));
        }
    }

    private void finishWith(ArrayList<Uri> uris, ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_URIS, uris)
                .putStringArrayListExtra(Matisse.EXTRA_RESULT_PATHS, paths));
        finish();
    }
}
