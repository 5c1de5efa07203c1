package com.talvora.displaystudio.ui.components

/** Returns null for any item. */
class NullItemLambda : (Any?) -> Nothing? {

    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        /**
         * Exposed as a static field, so callers share one instance.
         */
        @JvmField
        val INSTANCE = NullItemLambda()
    }
}
