/*
 * Shows the top level of the bookshelf as a strip of labelled pictures, one per directory or
 * record, built once in onCreate.
 */
package com.quatetix;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.xhrd.bsls.R;

import java.util.ArrayList;

/**
 * 图文切换：书架顶层的内容以图片加名称显示。
 */
public class Image_SwitchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_switch);
        HomeActivity.initMenu(this);
        ((TextView) findViewById(R.id.TextViewUserName)).setText(ConfigInfo.getMainTitle());

        // A null path asks for the top level: directory rows first, then records without a
        // ProductPath.
        ArrayList<ContentInfo> list = DBHelper.getInstance(this).getContentRecordByCat(
                ConfigInfo.getIndustryCode(), null);
        // The adapter serves here only for getlocalBitmap and is not attached to any list.
        ContentItemAdapter adapter = new ContentItemAdapter(this, list);
        LinearLayout contents = (LinearLayout) findViewById(R.id.LinearLayoutContents);
        for (ContentInfo cInfo : list) {
            TextView item = new TextView(this);
            // Directory rows carry no contentName, so their productName is shown.
            item.setText(cInfo.getIsDirectory() ? cInfo.getProductName() : cInfo.getContentName());
            item.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(getResources(), adapter.getlocalBitmap(cInfo)), null, null);
            contents.addView(item);
        }
    }
}
