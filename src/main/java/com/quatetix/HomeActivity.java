/*
 * Shows the start screen, creates the configuration on first start, and wires the menu bar that
 * other screens share by calling initMenu with their own activity.
 */
package com.quatetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xhrd.bsls.R;

/**
 * 印象主页，启动界面。第一次启动时创建配置（终端号）。
 */
public class HomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        // The config and its terminal ID are written only when none exists yet.
        if (!ConfigInfo.isCfgExist()) {
            ConfigInfo.CreatCfgfile(ConfigInfo.getFirstTerminalID());
        }
        System.out.println("[HomeActivity:]---->on create");
        initMenu(this);
    }

    @Override
    protected void onResume() {
        // The title is read again on every resume, so a change made elsewhere shows when returning
        // here.
        super.onResume();
        ((TextView) findViewById(R.id.TextViewUserName)).setText(ConfigInfo.getMainTitle());
    }

    /** 菜单栏：印象主页、书架、订阅器、关于我们、图文切换，与 Main.initMenu 的跳转方式相同。 */
    static void initMenu(final Activity activity) {
        // ids[i] and screens[i] pair up by index, so both arrays must keep the same order and
        // length.
        int[] ids = { R.id.ImageButtonLatestNews, R.id.ImageButtonMyBookshelf,
                R.id.ImageButtonMySubscription, R.id.ImageButtonAboutUs, R.id.ImageSwitch };
        final Class<?>[] screens = { HomeActivity.class, Main.class, WebBrowser.class,
                AboutUs.class, Image_SwitchActivity.class };
        for (int i = 0; i < ids.length; i++) {
            final Class<?> screen = screens[i];
            activity.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, screen);
                    if (screen == HomeActivity.class) {
                        // CLEAR_TOP with SINGLE_TOP reuses the existing home screen and finishes
                        // those above it; other screens are brought forward by REORDER_TO_FRONT
                        // instead of being created again.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    activity.startActivity(intent);
                }
            });
        }
    }
}
