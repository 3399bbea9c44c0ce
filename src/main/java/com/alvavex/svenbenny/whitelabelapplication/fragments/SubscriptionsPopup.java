/*
 * Builds a dialog whose items are the catalog's type-1 products, one line each with name, price
 * and currency. The catalog is read once, when the dialog is created.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.whitelabelapplication.AppManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/** A dialog listing the catalog's subscription offers. */
public class SubscriptionsPopup extends DialogFragment {
    public static SubscriptionsPopup newInstance() {
        return new SubscriptionsPopup();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> offers = new ArrayList<>();
        for (ProductInfo product : AppManager.getInstance().getCatalog().ofType(1)) {
            // The price is divided by a million, so 29990000 shows as 29.99, as in "Yearly
            // subscription: 29.99 USD".
            offers.add(product.getName() + ": " + product.getPrice() / 1000000f + " " + product.getCurrency());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Subscriptions")
                .setItems(offers.toArray(new String[0]), null)
                .create();
    }
}
