package net.wellavik.launcher.tracking.utils

import timber.log.Timber

class NoLogTree : Timber.Tree() {

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    // Intentionally drops every log message.
  }

  companion object
}
