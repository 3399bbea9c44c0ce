/*
 * Outcome of MIBController.decompress: a done flag, a success flag and the target folder.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent {
    public boolean isDone;
    public boolean result;
    public String mDecompressPath;
}
