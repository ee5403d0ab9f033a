package net.dorlevik.cabpassenger.activity;

import android.support.v4.app.FragmentActivity;

/** The app's screens: support FragmentActivities, so a screen can hold the map fragment. */
public class BaseActivity extends FragmentActivity {
}
