/*
 * Checks two screens that need no server reply: that the app's launcher intent resolves to
 * MainActivity, and that WebViewActivity shows its title and loads the bundled terms page.
 */
package com.brarora.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.signinup.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    @Test
    public void launcherStartsTheEntryScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the lookup to this app, so launchers from other installed apps cannot
        // match.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
    }

    @Test
    public void termsPageShowsItsTitleAndTheTermsThatShipWithTheApp() throws Exception {
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("Terms and conditions", ((TextView) terms.findViewById(R.id.tvTitle)).getText().toString());
        String url = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/terms.html", url);
        // open throws IOException when the asset is not packaged, so this shows that the loaded
        // URL points at a file that exists.
        terms.getAssets().open("terms.html").close();
    }
}
