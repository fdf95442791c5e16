/* Stand-in for Yandex Mobile Ads' Reward: what a rewarded ad grants once watched. */
package com.yandex.mobile.ads.rewarded;

public class Reward {
}
