/*
 * Carries a product to preview and whether the Library should list only that product.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

public class IssuePreviewEvent {
    public ProductInfo mProduct;
    public boolean mOnlyThisProduct;
}
