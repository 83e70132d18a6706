/*
 * Shows the settings layout and titles the action bar; with no action bar in the theme, the ?.
 * call skips the title.
 */
package com.talvalia.stickerstoreindia.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talvalia.stickerstoreindia.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setTitle("Settings")
    }
}
