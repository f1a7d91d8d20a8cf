package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Returned when the context has no ThreadContextElement; restore compares it by identity.
 */
private val ZERO = jr("ZERO")

/**
 * Folding from 0 gives 0 for no elements, the element itself for exactly one, and n for n ≥ 2.
 * With three elements the result goes 0 → element → 2 → 3.
 */
@Suppress("UNCHECKED_CAST")
private val countOrElement = { countOrElement: Any?, element: CoroutineContext.Element ->
    var countOrElementModified = countOrElement
    if (element is ThreadContextElement<*>) {
        val count = countOrElementModified as? Int ?: 1
        countOrElementModified = if (count == 0) element else count + 1
    }
    countOrElementModified
}

/**
 * Keeps the first ThreadContextElement in fold order.
 */
@Suppress("UNCHECKED_CAST")
private val findThreadContextElement =
    { foundElem: ThreadContextElement<*>?, element: CoroutineContext.Element ->
        foundElem ?: element as? ThreadContextElement<*>
    }

/**
 * Each old value is written at index state.b, which then advances. Restore relies on the same fold
 * order.
 */
private val updateState =
    { state: nr, element: CoroutineContext.Element ->
        if (element is ThreadContextElement<*>) {
            @Suppress("UNCHECKED_CAST")
            val old = (element as ThreadContextElement<Any?>).updateThreadContext(state.c)
            state.a[state.b++] = old
        }
        state
    }

private val restoreState = { state: nr, element: CoroutineContext.Element ->
    if (element is ThreadContextElement<*>) {
        @Suppress("UNCHECKED_CAST")
        (element as ThreadContextElement<Any?>).restoreThreadContext(state.c, state.a[state.b++])
    }
    state
}

internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === ZERO) return
    if (oldState is nr) {
        // The index is reset so restore reads the values in the order update wrote them.
        oldState.b = 0
        context.fold(oldState, restoreState)
    } else {
        @Suppress("UNCHECKED_CAST")
        val specialElement = context.fold(null, findThreadContextElement) as ThreadContextElement<Any?>
        specialElement.restoreThreadContext(context, oldState)
    }
}

/**
 * Updates the [ThreadContextElement] elements of [context].
 * Returns the state to pass to [restoreThreadContext].
 */
internal fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    var state = oldState
    if (state == null) {
        // Folding from 0 never yields null, so the `!!` cannot throw.
        state = context.fold(0, countOrElement)!!
    }
    @Suppress("UNCHECKED_CAST")
    return when {
        state == 0 -> ZERO
        state is Int -> context.fold(nr(context, state), updateState)
        else -> (state as ThreadContextElement<Any?>).updateThreadContext(context)
    }
}
