/*
 * Landing screen with four image buttons: start, rate, share and settings. An interstitial ad
 * limited to G-rated content starts loading in onCreate. Start shows that ad if it has loaded and
 * opens MainActivity when the ad is closed; otherwise it opens MainActivity at once. Rate opens
 * the app's store page, share sends a text link through a chooser, and settings opens
 * SettingsActivity. Of the RewardedVideoAdListener callbacks, only onRewarded does anything: it
 * also opens MainActivity.
 */
package com.talvalia.stickerstoreindia.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.talvalia.stickerstoreindia.R

class SplashActivity : AppCompatActivity(), RewardedVideoAdListener {


    /**
     * Assigned in onCreate before any click listener that reads it can run.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The ads SDK is initialized before the first load request.
        MobileAds.initialize(this, getString(R.string.app_id))

        val extras = Bundle()
        // Passed to the AdMob adapter as network extras, so only G-rated ad content is requested.
        extras.putString("max_ad_content_rating", "G")

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_inter_unit_id)
        // Loading is asynchronous and starts right away, so the ad may be ready by the time start
        // is tapped.
        mInterstitialAd.loadAd(
            AdRequest.Builder().addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            ).build()
        )

        // Only onAdClosed is overridden, so MainActivity opens after the ad has been dismissed. A
        // failed load is covered by the isLoaded check on start.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                callMainActivity()
            }
        }

        findViewById<ImageView>(R.id.start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An ad that is still loading or has failed to load counts as not loaded, and
                // navigation goes ahead without it.
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                } else {
                    callMainActivity()
                }
            }

        })

        findViewById<ImageView>(R.id.rate).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // The market scheme targets an installed store app. When no app can handle it,
                // startActivity throws ActivityNotFoundException and a toast appears instead.
                val uri = Uri.parse("market://details?id=$packageName")
                val gotoMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(gotoMarket)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@SplashActivity,
                        " unable to find market app",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        })

        findViewById<ImageView>(R.id.share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val i = Intent(Intent.ACTION_SEND)
                    i.type = "text/plain"
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // The text is a recommendation line followed by the store web link built from
                    // this app's package name.
                    var shareText = "\nLet me recommend you this application\n\n"
                    shareText =
                        shareText + "https://play.google.com/store/apps/details?id=" + packageName + " \n\n"
                    i.putExtra(Intent.EXTRA_TEXT, shareText)
                    // The chooser lets the user pick the target app; any exception is only logged.
                    startActivity(Intent.createChooser(i, "Choose One"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })

        findViewById<ImageView>(R.id.settings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val startIntent = Intent(this@SplashActivity, SettingsActivity::class.java)
                startActivity(startIntent)
            }


        })
    }

    /**
     * The only rewarded-ad callback with a body; the others are empty.
     */
    override fun onRewarded(reward: RewardItem?) {
        callMainActivity()
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewardedVideoAdClosed() {
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoStarted() {
    }

    /**
     * The splash is not finished, so Back from MainActivity returns here.
     */
    fun callMainActivity() {
        val startIntent = Intent(this, MainActivity::class.java)
        startActivity(startIntent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
