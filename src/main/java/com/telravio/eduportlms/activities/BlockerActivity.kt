package com.telravio.eduportlms.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import ui.BlockerUI

class BlockerActivity : ComponentActivity() {

    /**
     * The flag is written before navigating home so the service's delayed redirect, which reads
     * it, sees the manual close and does not relaunch the blocked app.
     */
    fun goHome() {
        // Set the manual close flag first
        val sharedPrefs = getSharedPreferences("blocker_prefs", android.content.Context.MODE_PRIVATE)
        // apply is asynchronous but updates the in-memory preferences right away, so a read in the
        // same process sees the new value.
        sharedPrefs.edit().putBoolean("manual_close", true).apply()

        // Then navigate to home
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK lets the launcher start as its own task apart from this activity's task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // inside setContent we will use jetpack compose
        setContent {
            // With no package_name extra, or with an uninstalled package, the label stays "App".
            val packageName = intent.getStringExtra("package_name")
            var appName = "App"
            if (packageName != null) {
                try {
                    val packageManager = applicationContext.packageManager
                    // it gives the entire application information
                    val appInfo = packageManager.getApplicationInfo(packageName, 0)
                    // this is to get the label of the app
                    appName = packageManager.getApplicationLabel(appInfo).toString()
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e("BlockerActivity", "Error getting app name", e)
                }
            }

            BlockerUI(appName) { goHome() }
        }
    }
}
