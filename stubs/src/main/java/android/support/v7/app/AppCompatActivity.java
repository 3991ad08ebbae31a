/*
 * Stand-in for the support library's AppCompatActivity, which is served only as an AAR that needs
 * its own theme resources. A plain Activity, nothing more.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
