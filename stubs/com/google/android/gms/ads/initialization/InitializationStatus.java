/* Stand-in for Google Mobile Ads' InitializationStatus: carries no data. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
