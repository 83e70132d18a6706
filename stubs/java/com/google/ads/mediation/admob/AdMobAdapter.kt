// Stand-in for the Google Mobile Ads library (com.google.ads.mediation.admob): the key for AdMob network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
