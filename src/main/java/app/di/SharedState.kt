/*
 * Holds one app-wide stream of job status codes; PublishSubject replays nothing to late
 * subscribers, and serializing lets any thread emit.
 */
package app.di

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

object SharedState {
    /**
     * The running job's status, as TaskRunner sets it.
     */
    val jobStatus: Subject<Int> = PublishSubject.create<Int>().toSerialized()
}
