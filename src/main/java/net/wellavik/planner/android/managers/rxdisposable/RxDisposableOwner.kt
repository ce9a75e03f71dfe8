package net.wellavik.planner.android.managers.rxdisposable

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable

/**
 * A class whose Rx subscriptions an [RxDisposableManager] keeps, under the names it offers them by.
 */
interface RxDisposableOwner {
    fun compositeDisposable(): CompositeDisposable

    /**
     * Ends the kept subscriptions; new ones can still be added.
     */
    fun clear()

    fun <T> subscribeTo(observable: Observable<T>, observeScheduler: Scheduler, subscribeScheduler: Scheduler?, action: (T) -> Unit)

    fun subscribeScheduler(): Scheduler

    fun observeScheduler(): Scheduler
}
