package net.wellavik.launcher.utils

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import io.reactivex.Single
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the device's contacts for the guest list's import page, which asked for the import with a
 * copy action and a cancel label.
 */
class ContactsManager(private val context: Context) {

    class EmptyContactsException : Exception("The device has no contacts")

    class ImportException(cause: Throwable) : Exception("The contacts could not be read", cause)

    private var copyAction: String? = null
    private var cancelLabel: String? = null

    fun prepareImport(copyAction: String?, cancelLabel: String?) {
        this.copyAction = copyAction
        this.cancelLabel = cancelLabel
    }

    fun getCopyAction(): String? = copyAction

    fun getCancelLabel(): String? = cancelLabel

    /**
     * Each contact with a name, as {"name", "phones", "emails"}.
     */
    fun importContacts(): Single<JSONArray> =
        Single.fromCallable {
            val contacts = try {
                readContacts()
            } catch (e: Exception) {
                throw ImportException(e)
            }
            if (contacts.isEmpty()) {
                throw EmptyContactsException()
            }
            JSONArray(contacts.map { (name, details) ->
                JSONObject()
                    .put("name", name)
                    .put("phones", JSONArray(details.first))
                    .put("emails", JSONArray(details.second))
            })
        }

    /**
     * The page of the web host at [path] that receives the contacts, told the e-mail option.
     */
    fun buildImportUrl(emailOption: String?, path: String): String {
        val builder = Uri.parse(EnvironmentUrls.webBaseUrl + path).buildUpon()
        if (!emailOption.isNullOrEmpty()) {
            builder.appendQueryParameter("emailOption", emailOption)
        }
        return builder.build().toString()
    }

    private fun readContacts(): Map<String, Pair<MutableList<String>, MutableList<String>>> {
        val contacts = linkedMapOf<String, Pair<MutableList<String>, MutableList<String>>>()
        val cursor = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
            null,
            null,
            ContactsContract.Data.DISPLAY_NAME,
        ) ?: throw IllegalStateException("No contacts provider")
        cursor.use {
            while (it.moveToNext()) {
                val name = it.getString(0) ?: continue
                val value = it.getString(2) ?: continue
                val details = contacts.getOrPut(name) { mutableListOf<String>() to mutableListOf() }
                when (it.getString(1)) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> details.first.add(value)
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> details.second.add(value)
                }
            }
        }
        return contacts
    }
}
