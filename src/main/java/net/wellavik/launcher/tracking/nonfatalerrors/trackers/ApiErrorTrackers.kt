package net.wellavik.launcher.tracking.nonfatalerrors.trackers

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports a failed API call, given as its JSON, to crash reporting as a non-fatal error. Each
 * section has its own tracker, named in the report, so that its errors are told apart.
 */
abstract class ApiErrorTracker {
    fun report(json: String) {
        FirebaseCrashlytics.getInstance().recordException(ApiErrorException(javaClass.simpleName, json))
    }
}

class ApiErrorException(tracker: String, json: String) : Exception("$tracker: $json")

class GenericApiErrorTracker : ApiErrorTracker()
class DefaultApiErrorTracker : ApiErrorTracker()
class ToolsMainTracker : ApiErrorTracker()
class CategoriesTracker : ApiErrorTracker()
class FavouritesTracker : ApiErrorTracker()
class MessagesTracker : ApiErrorTracker()
class SearchTracker : ApiErrorTracker()
class ChecklistHomeTracker : ApiErrorTracker()
class ChecklistTaskTracker : ApiErrorTracker()
class GuestlistHomeTracker : ApiErrorTracker()
class GuestlistEventGetTracker : ApiErrorTracker()
class GuestlistEventPostTracker : ApiErrorTracker()
class GuestlistEventPutTracker : ApiErrorTracker()
class GuestlistEventDeleteTracker : ApiErrorTracker()
class GuestGetTracker : ApiErrorTracker()
class GuestPostTracker : ApiErrorTracker()
class GuestImportTracker : ApiErrorTracker()
class GroupTracker : ApiErrorTracker()
class ConciergeStatusTracker : ApiErrorTracker()
