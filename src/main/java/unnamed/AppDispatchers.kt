package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The dispatchers the app's own background work runs on: the shared pool of unnamed.Dispatchers
 * for list and library work, and the coroutine IO pool for file and network work.
 */
object AppDispatchers {
    @JvmStatic
    fun background(): CoroutineDispatcher = Dispatchers.getDispatcher()

    @JvmStatic
    fun io(): CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    /** Runs the work on the single background thread, in submission order. */
    @JvmStatic
    fun runInBackground(work: () -> Unit) = Dispatchers.runInBackground(work)
}

val backgroundDispatcher: CoroutineDispatcher
    get() = AppDispatchers.background()

val ioDispatcher: CoroutineDispatcher
    get() = AppDispatchers.io()

fun backgroundContext(): CoroutineContext = AppDispatchers.background()

fun ioContext(): CoroutineContext = AppDispatchers.io()

/** Starts the work on the IO pool, tied to no screen. */
fun runOnIo(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(AppDispatchers.io(), block = block)

/** Starts the work on the main thread within the given scope. */
fun runOnMain(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(kotlinx.coroutines.Dispatchers.Main, block = block)
