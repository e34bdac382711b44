/*
 * Shows the demo layout and wires its one button. Tapping Continue starts MainActivity with
 * comeFromDemo set to true, then finishes this screen so it leaves the back stack.
 */
package com.sm.gpsmobilespeedometer.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.sm.gpsmobilespeedometer.R

/**
 * Introduces the meters; Continue opens the home screen, which then does not send the user back
 * here.
 */
class DemoActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_demo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.tvContinue).setOnClickListener {
            startScreen(Intent(this, MainActivity::class.java).putExtra("comeFromDemo", true))
            finish()
        }
    }
}
