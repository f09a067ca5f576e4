/*
 * Runs a Room callable on a dispatcher chosen for the current coroutine, or directly on the
 * caller's thread when that thread already holds a transaction on an open database.
 */
package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

class CoroutinesRoom {
    companion object {
        @JvmStatic
        suspend fun <R> execute(
            database: RoomDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            if (database.isOpen && database.inTransaction()) {
                return callable.call()
            }
            // A dispatcher bound to an enclosing transaction wins over the inTransaction flag,
            // which only picks between the database's two dispatchers.
            val transactionContext =
                coroutineContext[TransactionElement]?.transactionDispatcher
                    ?: if (inTransaction) database.transactionDispatcher else database.queryDispatcher
            return withContext(transactionContext) {
                callable.call()
            }
        }
    }
}
