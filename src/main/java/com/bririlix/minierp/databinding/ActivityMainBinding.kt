/*
 * Inflates activity_main with no parent and looks up the web view, progress bar, error panel and
 * retry button by id, so callers reach all of them through one object. The constructor is private,
 * so inflate in the companion is the only way to build a binding. With a null parent, the root's
 * XML layout params are not applied until the root is attached, for example by setContentView.
 */
package com.bririlix.minierp.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.bririlix.minierp.R

/** View binding for res/layout/activity_main.xml, written by hand: no build step generates it here. */
class ActivityMainBinding private constructor(
    val root: View,
    val webView: WebView,
    val progressBar: ProgressBar,
    val errorView: LinearLayout,
    val retryButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null)
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webView),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.errorView),
                root.findViewById(R.id.retryButton),
            )
        }
    }
}
