package com.brarora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.profile.ChangePasswordActivity;
import com.brarora.activity.profile.EditProfileActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.activity.signinup.ForgotPasswordActivity;
import com.brarora.activity.signinup.LoginActivity;
import com.brarora.activity.signinup.MainActivity;
import com.brarora.activity.signinup.SignupActivity;
import com.brarora.activity.talkrecord.PostActivity;
import com.brarora.activity.talkrecord.TalknListenActivity;
import com.brarora.model2.AuthResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    @Test
    public void launcherOpensTheEntryScreenWhoseButtonsOpenLoginAndSignup() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        main.findViewById(R.id.tvLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tvSignup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenAndHomePageOpens() throws Exception {
        AuthResponse me = logIn("@opener");
        String name = me.getUserInfo().getUserName();
        Class<?>[] plain = {LoginActivity.class, SignupActivity.class, ForgotPasswordActivity.class,
                ChangePasswordActivity.class, EditProfileActivity.class, TalknListenActivity.class,
                BlockedUserListActivity.class, SettingActivity.class, WebViewActivity.class};
        for (Class<?> screen : plain) open(screen, new Intent());
        open(MyProfileActivity.class, new Intent().putExtra("UserName", name));
        open(UserProfileActivity.class, new Intent().putExtra("UserName", name));
        open(FollowingNFollowersActivity.class, new Intent().putExtra("ISFOLLOWING", true).putExtra("UserName", name));
        HashMap<String, String> retalk = new HashMap<>();
        retalk.put("UserName", name);
        retalk.put("TalkID", "1");
        open(FollowingNFollowersForRetalkActivity.class, new Intent().putExtra("Name", retalk)
                .putParcelableArrayListExtra("FullName", new ArrayList<>()));
        open(HashTagTalkActivity.class, new Intent().putExtra("HashTag", "#news"));
        open(CommentActivity.class, new Intent().putExtra("TalkID", 1));
        open(PostActivity.class, new Intent().putExtra("FILE_PATH", "/tmp/none.mp4").putExtra("FILE_LENGTH", 6));

        HomeActivity home = (HomeActivity) open(HomeActivity.class, new Intent());
        for (int page = 0; page < 4; page++) {
            ((com.brarora.widgets.CustomViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(page);
            waitUntil(() -> true);
        }
    }

    private static Activity open(Class<?> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        waitUntil(() -> true);
        assertNotNull(activity.getWindow().getDecorView());
        return activity;
    }
}
