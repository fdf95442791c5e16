/* Stand-in for Yandex Mobile Ads' AdRequest: a request for an ad, with no targeting. */
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
