// Stand-in for the old support library's AppCompatActivity, which UCrop's crop screen extends, so that
// UCrop can build its intent. Empty: the crop screen itself cannot run here.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
