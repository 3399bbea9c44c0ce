/*
 * Carries a purchase's result code and product; only result 1 gets reported.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

public class ProductPurchasedEvent {
    public int mResult;
    public ProductInfo mProduct;
}
