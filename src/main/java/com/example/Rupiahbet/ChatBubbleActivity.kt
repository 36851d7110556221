/*
 * Shows a pushed message: the intent's title extra becomes the window title, its message extra the
 * only text view.
 */
package com.example.Rupiahbet

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ChatBubbleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(TextView(this).apply { text = intent.getStringExtra("message") })
    }
}
