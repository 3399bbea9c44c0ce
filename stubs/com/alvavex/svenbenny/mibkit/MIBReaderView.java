// Stand-in for the MIB reader: the renderer is not rebuilt. This plain view shows the open issue's path and
// vertical/block, and the issues its Messenger (message 6 with "issueID" and "isAvailable") says are available.
package com.alvavex.svenbenny.mibkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

public class MIBReaderView extends TextView {
    private final Set<String> availableIssues = new LinkedHashSet<>();
    private String issue = "none", vertical, block;

    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 6 && message.getData().getBoolean("isAvailable")) {
            availableIssues.add(message.getData().getString("issueID"));
            show();
        }
        return true;
    }));

    public MIBReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public void open(String issuePath, String verticalId, String blockId) {
        issue = issuePath;
        vertical = verticalId;
        block = blockId;
        show();
    }

    private void show() {
        setText("Reader\nOpen issue: " + issue + "\nVertical: " + vertical + ", block: " + block + "\nAvailable: " + availableIssues);
    }
}
