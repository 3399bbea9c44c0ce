/*
 * Listens to a DrawerLayout and changes only the action bar. The constructor enables the home
 * button with the given icon. onDrawerOpened paints the bar in the background drawable's current
 * colour, and onDrawerClosed reads the theme's bar background back.
 */
package com.alvavex.svenbenny.applib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/** Drawer listener for the action bar: its home icon, and the drawer's colour while the drawer is open. */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final ColorDrawable background;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int icon, int openDescription, int closeDescription, ColorDrawable background) {
        this.activity = activity;
        this.background = background;
        // Needs an activity with an action bar; if getActionBar() returns null, the next line
        // throws.
        final ActionBar actionBar = activity.getActionBar();
        actionBar.setHomeAsUpIndicator(icon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // A new drawable with the colour read at open time, so the bar never shares the passed
        // drawable object.
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(background.getColor()));
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Back to the theme's own action bar background.
        final TypedArray style = activity.obtainStyledAttributes(null, new int[]{android.R.attr.background}, android.R.attr.actionBarStyle, 0);
        activity.getActionBar().setBackgroundDrawable(style.getDrawable(0));
        // The TypedArray must be recycled once it is read; the drawable taken from it stays in
        // use.
        style.recycle();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
