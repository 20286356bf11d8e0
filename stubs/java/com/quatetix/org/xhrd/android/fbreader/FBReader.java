/*
 * Stand-in for the e-book reader program that opens epub content. It only shows the name of the
 * file that its VIEW Intent names.
 */
package com.quatetix.org.xhrd.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class FBReader extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(new File(getIntent().getData().getPath()).getName());
        setContentView(text);
    }
}
