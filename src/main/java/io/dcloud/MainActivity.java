package io.dcloud;

import android.app.Activity;

/**
 * The launcher, and the screen a notification tap brings back. In production the DCloud runtime
 * shows the web front end's pages in it.
 */
public class MainActivity extends Activity {
}
