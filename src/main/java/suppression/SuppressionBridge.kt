/*
 * Calls Throwable.addSuppressed by reflection and supplies the default suppression strategy, and
 * both members can be overridden. The reflective lookups run once, when ThrowableMethods is first
 * used, and are shared by every instance.
 */
package suppression

import strategy.DefaultSuppressionStrategy
import strategy.SuppressionStrategy

/**
 * Reflection bridge for `Throwable#addSuppressed`.
 */
internal open class SuppressionBridge {

    /** Adds [exception] as suppressed to [cause] (best-effort via reflection). */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val addMethod = ThrowableMethods.addSuppressedMethod
        // If the lookup found no matching method, the call does nothing.
        addMethod?.invoke(cause, exception)
    }

    /** Creates the default suppression strategy instance. */
    open fun create(): SuppressionStrategy {
        return DefaultSuppressionStrategy()
    }

    /**
     * Kotlin initializes this object on first access, so Throwable's public methods are scanned
     * only once.
     */
    private object ThrowableMethods {
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull(
            predicate = {
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            },
        )
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull(
            predicate = {
                it.name == "getSuppressed"
            },
        )
    }
}
