/*
 * Passes incoming links on to MainActivity. On create and on each new intent, it starts
 * MainActivity in a new task and clears the activities above it. It copies the data URI into a
 * "URL" string extra and copies a Uri referrer, then finishes.
 */
package net.wellavik.launcher.presentation.screens.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.wellavik.launcher.presentation.screens.main.MainActivity
import net.wellavik.libraries.android.extensions.configure

class DeepLinkActivity : AppCompatActivity() {

  fun forwardToMain() {
    val intent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    // add URL to the intent in case it's a deeplink
    getIntent()?.let {
      it.data?.let { url -> intent.putExtra("URL", url.toString()) }
      // A referrer stored as anything other than a Uri fails the safe cast and is not forwarded.
      val referrer = it.extras?.get(Intent.EXTRA_REFERRER) as? Uri
      if (referrer != null) {
        intent.putExtra(Intent.EXTRA_REFERRER, referrer)
      }
    }
    startActivity(intent)
    // Finishing right after the start keeps this pass-through screen off the back stack.
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.configure("")
    forwardToMain()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    forwardToMain()
  }
}
