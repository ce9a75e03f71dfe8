/*
 * Tests whether a string contains the mailbox message page marker as a substring.
 */
package net.wellavik.launcher.extensions

fun String.isUserMailboxMessage():Boolean{
	return contains("users-mailbox-show-message")
}
