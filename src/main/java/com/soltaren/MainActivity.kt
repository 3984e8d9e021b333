/*
 * Records what each launching intent asks for in OpenedFrom, which later hands it to JS.
 */
package com.soltaren

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.soltaren.platform.OpenedFrom

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "Soltaren"

    // Each launching intent may name a pair to open; OpenedFrom keeps it for JS.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the intent's values are stored before ReactActivity's own
        // setup runs.
        OpenedFrom.read(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        OpenedFrom.read(intent)
    }
}
