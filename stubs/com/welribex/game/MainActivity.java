/*
 * Stand-in for the game's main activity: the game is the host program that this module opens into
 * after login, and it is not part of this project. It only shows that it opened.
 */
package com.welribex.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game main activity opened");
        setContentView(text);
    }
}
