package net.wellavik.planner.android.managers.rxdisposable

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The [RxDisposableManager]: work runs on the io scheduler and results come back on the main
 * thread.
 */
class RxDisposableManagerImpl : RxDisposableManager, RxDisposableOwner {

    override val compositeDisposable = CompositeDisposable()

    override fun compositeDisposable(): CompositeDisposable = compositeDisposable

    override fun getSubscribeScheduler(): Scheduler = Schedulers.io()

    override fun subscribeScheduler(): Scheduler = getSubscribeScheduler()

    override fun getObserveScheduler(): Scheduler = AndroidSchedulers.mainThread()

    override fun observeScheduler(): Scheduler = getObserveScheduler()

    override fun <T> subscribeTo(observable: Observable<T>, observeScheduler: Scheduler, subscribeScheduler: Scheduler?, action: (T) -> Unit) {
        observable
            .subscribeOn(subscribeScheduler ?: getSubscribeScheduler())
            .observeOn(observeScheduler)
            .subscribe { action(it) }
            .addTo(compositeDisposable)
    }

    override fun clear() = compositeDisposable.clear()

    override fun onLogout() = clear()
}
