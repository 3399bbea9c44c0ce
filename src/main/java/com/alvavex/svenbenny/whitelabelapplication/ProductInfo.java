package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import java.io.File;

/** A product of the catalog: an issue (type 0) or a subscription (type 1). */
public class ProductInfo {
    private final Context context;
    private long id;
    int type;
    int mibId;
    long price;
    String currency;
    String name;
    String url;

    public ProductInfo(Context context) {
        this.context = context;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The price in micro-units. */
    public long getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    /** The decompressed folder, or empty until it is unzipped. */
    public String getMibPath() {
        final File folder = new File(context.getFilesDir(), "issues/" + id);
        return folder.isDirectory() ? folder.getPath() : "";
    }

    /** 4 when the issue is unzipped and ready to read. */
    public int getState() {
        return getMibPath().isEmpty() ? 0 : 4;
    }
}
