package net.wellavik.planner.android.managers.rxdisposable

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable

/**
 * Keeps a screen's Rx subscriptions in one composite, with the schedulers they run on: the work on
 * [getSubscribeScheduler], the results on [getObserveScheduler].
 */
interface RxDisposableManager {
    val compositeDisposable: CompositeDisposable

    fun getSubscribeScheduler(): Scheduler

    fun getObserveScheduler(): Scheduler

    /**
     * Runs [action] on [observeScheduler] for each item of [observable], subscribed on
     * [subscribeScheduler] (the manager's own when null); the subscription is kept in
     * [compositeDisposable].
     */
    fun <T> subscribeTo(observable: Observable<T>, observeScheduler: Scheduler, subscribeScheduler: Scheduler?, action: (T) -> Unit)

    /**
     * Ends the kept subscriptions; the manager takes new ones afterwards.
     */
    fun onLogout()
}

/**
 * A new manager, for a class that hands its subscriptions on to it.
 */
fun RxDisposableManager(): RxDisposableManagerImpl = RxDisposableManagerImpl()
