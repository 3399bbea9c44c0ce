/*
 * Launches the activity through the inherited launch helper with the link property, then prints
 * the screen's state: the action bar, the drawer rows, each visible fragment whose view is a text
 * view, the reader's text, any showing dialog and the latest toast. It then draws the window's
 * decor view into a bitmap and saves it as a PNG.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.letsbattle.mobile.R;

/**
 * Starts the app as Android does from the launcher (with -Dlink=internal://... as the intent's data), with the
 * fulfillment server stand-in up, and prints what the screen shows; the screenshot goes to target/screen.png.
 * Run: mvn -q test -Dtest=Start [-Dlink=internal://issue/2]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
    @Test
    public void start() throws Exception {
        // System.getProperty gives null when -Dlink is not set, and that null is passed to launch
        // unchanged.
        final WhiteLabelActivity activity = launch(System.getProperty("link"));

        System.out.println("Action bar: " + activity.getActionBar().getTitle() + (activity.getActionBar().isShowing() ? "" : " (hidden)"));
        System.out.println("Drawer rows: " + drawerRows(activity));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments that are hidden, or whose root view is not a TextView, are skipped without
            // printing anything.
            if (fragment.isVisible() && fragment.getView() instanceof TextView) {
                System.out.println("Tab " + fragment.getTag() + ":\n" + ((TextView) fragment.getView()).getText());
            }
        }
        System.out.println(((TextView) activity.findViewById(R.id.reader)).getText());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was ever shown, and it can also return a
        // dialog that has since been dismissed.
        if (dialog != null && dialog.isShowing()) {
            // Only an AlertDialog has a title to print, read through its shadow; any other dialog
            // prints through toString.
            System.out.println("Dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : dialog));
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

        final View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
