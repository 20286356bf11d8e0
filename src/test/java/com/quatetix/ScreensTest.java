/*
 * Robolectric tests that launch the app's screens through the inherited launch helper and check
 * what they show, which screen each button starts, and how two list adapters and the cover-bitmap
 * helper behave. The click helper is the common path: it presses a view and reads back the Intent
 * that the shadow activity recorded. Each test sets up state first, through ConfigInfo and the
 * inherited record helper, and only then launches, because the assertions that follow depend on
 * that state.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xhrd.bsls.R;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ScreensTest extends HostSetup {

    /** The class name of the screen that the click starts. */
    private String click(Activity a, int id) {
        a.findViewById(id).performClick();
        // getNextStartedActivity takes the recorded Intent off the shadow's queue. Each click is
        // therefore checked against the Intent that this click started, not an earlier one. A null
        // means the click started nothing, and the helper passes that null on.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartCreatesTheConfigAndTheMenuMovesBetweenScreens() {
        // Deleting the shared-preferences file makes this a first start. The checks on either side
        // of the launch show that launching HomeActivity is what creates the config.
        new File(app.getFilesDir().getParent(), "shared_prefs/cfgInfo.xml").delete();
        assertFalse(ConfigInfo.isCfgExist());
        HomeActivity homeScreen = launch(HomeActivity.class);
        assertTrue(ConfigInfo.isCfgExist());
        // The first start fills in both IDs, and under Robolectric they come out as these exact
        // strings.
        assertEquals("MAC02:00:00:00:00:00", ConfigInfo.getTerminalID());
        assertEquals("robolectric", ConfigInfo.getTerminalSpecID());
        // The home folder is set only after the first start has created the config, so the screens
        // launched below see it.
        ConfigInfo.setHomeDIr(home);

        // Each home-screen button must start exactly the named screen. A different screen, or no
        // start at all (null), fails the equality.
        assertEquals(Main.class.getName(), click(homeScreen, R.id.ImageButtonMyBookshelf));
        assertEquals(WebBrowser.class.getName(), click(homeScreen, R.id.ImageButtonMySubscription));
        assertEquals(AboutUs.class.getName(), click(homeScreen, R.id.ImageButtonAboutUs));
        assertEquals(Image_SwitchActivity.class.getName(), click(homeScreen, R.id.ImageSwitch));

        record("g1", null, ".pdf", ContentInfo.DOWN_DONE);
        Main shelf = launch(Main.class);
        // The shelf's LatestNews button leads back to HomeActivity, closing the loop begun on the
        // home screen.
        assertEquals(HomeActivity.class.getName(), click(shelf, R.id.ImageButtonLatestNews));
        assertEquals(AboutUs.class.getName(), click(shelf, R.id.ImageButtonAboutUs));
        assertEquals(WebBrowser.class.getName(), click(shelf, R.id.ImageButtonMySubscription));
        assertEquals(Image_SwitchActivity.class.getName(), click(shelf, R.id.ImageSwitch));

        AboutUs about = launch(AboutUs.class);
        assertEquals(Main.class.getName(), click(about, R.id.ImageButtonMyBookshelf));
        assertEquals(HomeActivity.class.getName(), click(about, R.id.ImageButtonLatestNews));

        Image_SwitchActivity images = launch(Image_SwitchActivity.class);
        assertEquals(Main.class.getName(), click(images, R.id.ImageButtonMyBookshelf));
    }

    @Test
    public void imageSwitchShowsTheTopLevelAsPicturesWithNames() {
        record("g1", null, ".pdf", ContentInfo.DOWN_DONE);
        // The second item is given the name 视频 and a waiting status. The first has null in that
        // place, and its entry's text comes out as name-g1.
        record("g2", "视频", ".mp4", ContentInfo.DOWN_WAIT);
        ConfigInfo.setMemberAccount("reader");
        Image_SwitchActivity images = launch(Image_SwitchActivity.class);
        // The greeting is 你好， followed by the member account set just before the launch.
        assertEquals("你好，reader", ((TextView) images.findViewById(R.id.TextViewUserName)).getText().toString());
        LinearLayout contents = (LinearLayout) images.findViewById(R.id.LinearLayoutContents);
        // There are two children for two recorded items. The 视频 entry comes first although it was
        // recorded second, so the display order does not follow the order of recording.
        assertEquals(2, contents.getChildCount());
        assertEquals("视频", ((TextView) contents.getChildAt(0)).getText().toString());
        assertEquals("name-g1", ((TextView) contents.getChildAt(1)).getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable. Each name therefore sits under its
        // picture, which is 64 pixels wide.
        assertEquals(64, ((TextView) contents.getChildAt(1)).getCompoundDrawables()[1].getIntrinsicWidth());
    }

    @Test
    public void localBitmapIsTheFolderIconOrTheDefaultCover() {
        // The adapter's list stays empty because only getlocalBitmap is exercised.
        ContentItemAdapter adapter = new ContentItemAdapter(app, new ArrayList<ContentInfo>());
        ContentInfo dir = new ContentInfo();
        dir.setIsDirectory(true);
        Bitmap folder = adapter.getlocalBitmap(dir);
        Bitmap cover = adapter.getlocalBitmap(new ContentInfo());
        // The two cases are told apart by the colour of the corner pixel: a directory gets the
        // folder icon, and any other item gets the default cover, which is also 80 pixels tall.
        assertEquals(0xff7e57c2, folder.getPixel(0, 0));
        assertEquals(80, cover.getHeight());
        assertEquals(0xffb0bec5, cover.getPixel(0, 0));
    }

    @Test
    public void aboutSectionsToggleOnTheirOwnAndTheLastShowsTheIds() throws Exception {
        byte[] cert = java.nio.file.Files.readAllBytes(new File("src/test/resources/DeviceCert.der").toPath());
        // The same certificate bytes are written under all four names. Whichever file the about
        // screen reads for the certificate number, it finds a certificate it can parse.
        for (String name : Arrays.asList("DeviceCert", "DeviceKey", "PlatformCert.der", "Root.der"))
            ConfigInfo.writePrivateFile(cert, name);
        // Private files land in the app's files folder, and the cert base path is that folder with
        // a trailing slash.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/", ConfigInfo.getCertBasePath());
        ConfigInfo.setTerminalID("MAC01");
        AboutUs about = launch(AboutUs.class);
        int[] headers = { R.id.LinearLayout01, R.id.LinearLayout02, R.id.LinearLayout03,
                R.id.LinearLayout04, R.id.LinearLayout05, R.id.LinearLayout06 };
        int[] bodies = { R.id.TextViewContent01, R.id.TextViewContent02, R.id.TextViewContent03,
                R.id.TextViewContent04, R.id.TextViewContent05, R.id.TextViewContent06 };
        // For each of the six sections, opening it shows its body and hides the other five. A
        // second click on the same header hides it again, so the next pass starts with all bodies
        // hidden.
        for (int i = 0; i < 6; i++) {
            about.findViewById(headers[i]).performClick();
            for (int j = 0; j < 6; j++)
                assertEquals(j == i ? View.VISIBLE : View.GONE, about.findViewById(bodies[j]).getVisibility());
            about.findViewById(headers[i]).performClick();
            assertEquals(View.GONE, about.findViewById(bodies[i]).getVisibility());
        }
        // The last section lists the version, the certificate number, the spec ID and the terminal
        // ID set above, with each line led by a tab.
        assertEquals("\t版本号: 1.0\n\t证书号: ff5158cc819e1f69\n\tTerminalSpecID: robolectric\n\tTerminalID: MAC01",
                ((TextView) about.findViewById(R.id.TextViewContent06)).getText().toString());
        // checkAppExist is true for the app's own package. It is false both for a package that is
        // not installed and for the empty string.
        assertTrue(about.checkAppExist(app.getPackageName()));
        assertFalse(about.checkAppExist("com.example.absent"));
        assertFalse(about.checkAppExist(""));
    }

    @Test
    public void aboutListAdapterBuildsOneRowPerInfo() {
        ArrayList<AboutUsInfo> infos = new ArrayList<AboutUsInfo>();
        infos.add(new AboutUsInfo("标题一", "内容一", false));
        // Only the second info is created expanded.
        infos.add(new AboutUsInfo("标题二", "内容二", true));
        AboutUsListAdapter adapter = new AboutUsListAdapter(app, infos);
        assertEquals(2, adapter.getCount());
        assertFalse(adapter.isExpanded(0));
        // Rows are built with no recycled view and no parent, and the expanded row is built first.
        // Because isExpanded(0) is false both before and after, building a row does not change its
        // expanded state.
        View open = adapter.getView(1, null, null);
        View closed = adapter.getView(0, null, null);
        assertEquals("标题一", ((TextView) closed.findViewById(R.id.TextViewTitle)).getText().toString());
        // A collapsed row hides its content, while the expanded row shows both its text and its
        // content.
        assertEquals(View.GONE, closed.findViewById(R.id.TextViewContent).getVisibility());
        assertEquals("内容二", ((TextView) open.findViewById(R.id.TextViewContent)).getText().toString());
        assertEquals(View.VISIBLE, open.findViewById(R.id.TextViewContent).getVisibility());
        assertFalse(adapter.isExpanded(0));
        assertTrue(adapter.isExpanded(1));
        // Asking an empty adapter for position 0 gives null rather than throwing.
        assertNull(new AboutUsListAdapter(app, new ArrayList<AboutUsInfo>()).getItem(0));
    }
}
