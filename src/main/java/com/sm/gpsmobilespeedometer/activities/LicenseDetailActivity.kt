/*
 * Static screen whose only behaviour is the back icon, which finishes it and returns to the screen
 * underneath.
 */
package com.sm.gpsmobilespeedometer.activities

import android.os.Bundle
import android.view.View
import com.sm.gpsmobilespeedometer.R

/** Lists the libraries the app is built on, with their licences. */
class LicenseDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_license_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
    }
}
