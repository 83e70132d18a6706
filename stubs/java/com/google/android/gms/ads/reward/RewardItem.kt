// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads.reward): a granted reward.
package com.google.android.gms.ads.reward

interface RewardItem
