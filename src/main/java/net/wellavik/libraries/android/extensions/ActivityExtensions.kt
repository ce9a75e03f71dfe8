package net.wellavik.libraries.android.extensions

import android.app.Activity

/** Sets up an activity that shows no screen of its own: [title] is its title. */
fun Activity.configure(title: String) {
    this.title = title
}
