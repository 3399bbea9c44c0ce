/*
 * Unzips an issue archive on its own thread, writing each entry under a destination folder. When
 * it finishes, it posts one DecompressEvent on the default EventBus with the folder path and
 * whether any entry was written. The caller gets no return value; BaseActivity learns of failures
 * through its DecompressEvent handler on the main thread.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;

/** Unzips MIB issue files and reports each with a DecompressEvent. */
public class MIBController {
    final static String logTag = MIBController.class.getSimpleName();
    private final Context context;

    public MIBController(Context context) {
        this.context = context;
    }

    /** Unzips mibFile off the main thread into destinationDir, or when that is null into issues/<file name without extension>. */
    public void decompress(final String mibFile, final String destinationDir) {
        // Drops only the last extension: 42.mib gives 42, a.b.mib gives a.b, and a name without a
        // dot stays as it is.
        final String name = new File(mibFile).getName().replaceFirst("\\.[^.]*$", "");
        final File destination = destinationDir != null ? new File(destinationDir) : new File(context.getFilesDir(), "issues/" + name);
        new Thread(() -> {
            final DecompressEvent event = new DecompressEvent();
            event.mDecompressPath = destination.getPath();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(mibFile))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Entry names are resolved below destination, including any subfolders they
                    // name.
                    final File target = new File(destination, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Parent folders are made first, because a file entry can come without its
                        // directory entry.
                        target.getParentFile().mkdirs();
                        Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // A file that is not a zip has no entries.
                    event.result = true;
                }
            } catch (IOException e) {
                Logger.e(logTag, "Unable to decompress " + mibFile, e);
            }
            // Set after the loop even on failure, so the event always reports completion; result
            // is false only when no entry was written before the loop ended or failed.
            event.isDone = true;
            // Posted from the worker thread; main-thread handlers get the event through EventBus.
            EventBus.getDefault().post(event);
        }).start();
    }
}
