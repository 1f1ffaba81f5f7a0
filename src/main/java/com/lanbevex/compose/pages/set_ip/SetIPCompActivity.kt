/*
 * Starts an activity whose whole content is the SetIPContent composable, set once in onCreate
 * after the superclass call.
 */
package com.lanbevex.compose.pages.set_ip

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SetIPCompActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SetIPContent()
        }
    }
}
