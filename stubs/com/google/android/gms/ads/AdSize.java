/* Stand-in for Google Mobile Ads' AdSize: holds a banner height in dp. */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /** Height in dp. */
    public int getHeight() {
        return heightDp;
    }
}
