/*
 * Lists the catalog's type-0 products as text lines in the Library tab, or only one product when
 * the last IssuePreviewEvent asks for that. show() rebuilds the whole text from the catalog and
 * the kept event, and runs both when the view is created and when an event arrives. The fragment
 * listens on the EventBus only between onStart and onStop, so a sticky event posted meanwhile
 * reaches it at the next start.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.AppManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;

import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import ru.letsbattle.mobile.R;

/** The Library: the catalog's issues, or only the product of the last IssuePreviewEvent. */
public class IssuesFragment extends Fragment {
    private TextView screen;
    /**
     * The last preview request handled, kept so a rebuilt view keeps the filter; null means the
     * full list.
     */
    private IssuePreviewEvent issuePreviewEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = (TextView) inflater.inflate(R.layout.screen, container, false);
        show();
        return screen;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration hands over a preview event posted before this tab existed, such as
        // one from a launch link.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(IssuePreviewEvent event) {
        // Removed so that a later registration doesn't apply the same preview again.
        EventBus.getDefault().removeStickyEvent(event);
        issuePreviewEvent = event;
        show();
    }

    private void show() {
        final AppManager.Catalog catalog = AppManager.getInstance().getCatalog();
        List<ProductInfo> products = catalog.ofType(0);
        if (issuePreviewEvent != null && issuePreviewEvent.mOnlyThisProduct) {
            final ProductInfo product = issuePreviewEvent.mProduct;
            // Prefers the catalog's copy so its name and state are current, and falls back to the
            // event's product when the catalog lacks it.
            final ProductInfo known = catalog.find(product.getId(), product.getType());
            products = Collections.singletonList(known != null ? known : product);
        }
        final StringBuilder text = new StringBuilder(getString(R.string.issues_title));
        for (ProductInfo product : products) {
            // An unnamed product gets a label from its type and id: type 0 with id 2 gives "Issue
            // 2", and any other type gives "Subscription <id>".
            text.append('\n').append(product.getName() != null ? product.getName() : (product.getType() == 0 ? "Issue " : "Subscription ") + product.getId());
            text.append(product.getState() == 4 ? " (ready)" : "");
        }
        screen.setText(text);
    }
}
