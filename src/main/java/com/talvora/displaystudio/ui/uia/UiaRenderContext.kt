package com.talvora.displaystudio.ui.uia

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.uia.UiaActionSpec
import com.talvora.displaystudio.util.AppStrings

/**
 * Context threaded through every renderable node in the UIA primitive tree.
 *
 * Owns:
 * - the app identity (appId / accent color / language)
 * - the local + remote state snapshot
 * - the expression resolver
 * - the action dispatcher
 * - a haptic feedback handle
 */
class UiaRenderContext(
    val appId: String,
    val accentColor: Color,
    val accentColorDark: Color,
    val isDark: Boolean,
    val lang: AppLanguage,
    val remoteState: Map<String, Any?>,
    val localState: SnapshotStateMap<String, Any?>,
    private val context: Context,
    private val haptic: HapticFeedback,
    /** Dispatches an action with its resolved value and target id. */
    private val onDispatchAction: (action: String, value: String, targetId: String) -> Unit,
) {
    val isChinese: Boolean get() = AppStrings.isChinese(lang)

    /**
     * If the preferred language's text is empty, the other one is used.
     */
    fun text(zh: String, en: String): String =
        if (isChinese) zh.ifEmpty { en } else en.ifEmpty { zh }

    // ─── State-driven value resolution ───────────────────────────────────────

    /**
     * Resolves an expression to a UI string. Supports `|` as a
     * defensive fallback separator, but should normally contain a single path.
     * `@item` and `@item.field` are honored when nested in a repeat() row.
     *
     * Uses [lookupKeyPath] to handle dotted keys like "weather.temp", which
     * may be stored as a flat key with a literal dot.
     */
    fun resolveString(expr: String, rowItem: Any? = null): String {
        if (expr.isEmpty()) return ""
        // Iterate `|`-separated alternatives, return the first non-empty match.
        for (rawSeg in expr.split("|")) {
            val seg = rawSeg.trim()
            if (seg.isEmpty()) continue

            val evaluated = when {
                // Each `${path}` is replaced in place, and a missing value becomes "". With temp =
                // 21, "${weather.temp}°" gives "21°". The result is trimmed, so a segment made
                // only of missing placeholders counts as empty and the next alternative is tried.
                seg.contains("\${") -> {
                    val regex = Regex("\\$\\{([^}]+)\\}")
                    regex.replace(seg) { m ->
                        val keyPath = m.groupValues[1].trim()
                        valueToString(lookupKeyPath(keyPath, rowItem))
                    }.trim()
                }
                seg == "@item" -> valueToString(rowItem)
                seg.startsWith("@item.") -> {
                    val key = seg.removePrefix("@item.")
                    valueToString(extractFromObject(rowItem, key))
                }
                seg.startsWith("$") -> {
                    val keyPath = seg.removePrefix("$")
                    valueToString(lookupKeyPath(keyPath, rowItem))
                }
                else -> seg // Literal string segment (e.g., "SmartDisplay")
            }
            // Only an empty result falls through to the next `|` alternative; a literal segment
            // always stops the loop.
            if (evaluated.isNotEmpty()) return evaluated
        }
        return ""
    }

    /** Resolves a boolean expression like `$troop.ackMessage` or `!$flag`.
     *  Collections (`List` / `Set`) are truthy when non-empty, `Map` when
     *  non-empty — so a bare `$troop.members` works as "are there members?" */
    fun resolveBoolean(expr: String, rowItem: Any? = null): Boolean {
        if (expr.isBlank()) return false
        val trimmed = expr.trim()
        // The prefix is stripped and the rest is resolved recursively, so "!!$flag" negates twice.
        if (trimmed.startsWith("!")) return !resolveBoolean(trimmed.removePrefix("!"), rowItem)
        val value = resolveAny(trimmed, rowItem)
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is Collection<*> -> value.isNotEmpty()
            is Map<*, *> -> value.isNotEmpty()
            is String -> value.isNotEmpty() && !value.equals("false", ignoreCase = true) && value != "0"
            else -> false
        }
    }

    /** Resolves a numeric expression, falling back to `default` if not numeric. */
    fun resolveFloat(expr: String, default: Float = 0f): Float {
        if (expr.isBlank()) return default
        // No row item is passed, so `@item` paths resolve to null here and give the default.
        val v = resolveAny(expr.trim(), null)
        return when (v) {
            is Number -> v.toFloat()
            is String -> v.toFloatOrNull() ?: default
            else -> default
        }
    }

    /** Resolves an expression that should point at a JSON array; returns the
     *  list (or empty if missing/wrong shape). Used by repeat(). */
    fun resolveList(expr: String): List<Any?> {
        if (expr.isBlank()) return emptyList<Any?>()
        // Also resolved without a row item; a Set is copied into a List in iteration order.
        val v = resolveAny(expr.trim(), null)
        return when (v) {
            is List<*> -> v
            is Collection<*> -> v.toList()
            else -> emptyList<Any?>()
        }
    }

    /** Returns `true` if [visibleWhen] is empty or evaluates truthy. */
    fun evalCondition(visibleWhen: String?): Boolean {
        if (visibleWhen.isNullOrBlank()) return true
        return resolveBoolean(visibleWhen, null)
    }

    /** Resolves the raw value of an expression (no string coercion) — used by
     *  boolean / repeat helpers. */
    fun resolveAny(expr: String, rowItem: Any? = null): Any? {
        for (rawSeg in expr.split("|")) {
            val seg = rawSeg.trim()
            if (seg.isEmpty()) continue
            val v = when {
                seg == "@item" -> rowItem
                seg.startsWith("@item.") -> extractFromObject(rowItem, seg.removePrefix("@item."))
                seg.startsWith("$") -> lookupKeyPath(seg.removePrefix("$"), rowItem)
                else -> seg // bare string literal
            }
            // Empty strings are treated like null, so "$a|$b" moves on to b when a is "". `${}`
            // templates are not expanded here.
            if (v != null && v != "") return v
        }
        return null
    }

    /**
     * Order: a non-empty local value wins, then an exact remote key (returned even when its value
     * is null, which ends the search), then a dotted path, then the row item. A dotted key such as
     * "weather.temp" is tried as a flat key before it is split.
     */
    private fun lookupKeyPath(keyPath: String, rowItem: Any?): Any? {
        if (localState.containsKey(keyPath)) {
            val localVal = localState[keyPath]
            if (localVal != null && localVal != "") return localVal
        }
        if (remoteState.containsKey(keyPath)) return remoteState[keyPath]
        if (keyPath.contains(".")) {
            // Splits at the first dot only: "a.b.c" reads root "a", then walks "b.c".
            val parts = keyPath.split(".", limit = 2)
            val root = localState[parts[0]] ?: remoteState[parts[0]]
            return extractFromObject(root, parts[1])
        }
        // The row item is consulted only for undotted keys, after both state maps.
        if (rowItem is Map<*, *>) {
            if (rowItem.containsKey(keyPath)) return rowItem[keyPath]
        }
        return null
    }

    private fun extractFromObject(target: Any?, path: String): Any? {
        if (target == null) return null
        if (path.isEmpty()) return null

        // Pseudo-keys applied to any container before walking deeper:
        //   .count / .size  → number of elements (List / Set / Map)
        //   .isEmpty        → boolean (also truthy for empty Strings)
        // These let scripts gate UI on list size without a helper field —
        // e.g. `$troop.members.isEmpty` instead of `$troop.isEmpty`.
        // A real Map key named "count"/"size" still wins, so existing data
        // is never shadowed.
        if (path == "count" || path == "size") {
            when (target) {
                is Collection<*> -> return target.size
                is Map<*, *> -> if (!target.containsKey(path)) return target.size
            }
        }
        // Answered before any map lookup, so a real map key named "isEmpty" is never reached;
        // non-container targets report false.
        if (path == "isEmpty") {
            return when (target) {
                is Collection<*> -> target.isEmpty()
                is Map<*, *> -> target.isEmpty()
                is String -> target.isEmpty()
                else -> false
            }
        }

        if (target is Map<*, *>) {
            if (target.containsKey(path)) return target[path]
            // The flat key is tried first, so {"x.y": 1} resolves "x.y" without walking into "x".
            if (path.contains(".")) {
                val parts = path.split(".", limit = 2)
                return extractFromObject(target[parts[0]], parts[1])
            }
            return null
        }
        return null
    }

    private fun valueToString(v: Any?): String = when (v) {
        null -> ""
        is String -> v
        else -> v.toString()
    }

    // ─── Action dispatch ─────────────────────────────────────────────────────

    fun trigger(spec: UiaActionSpec, rowItem: Any? = null, explicitValue: String? = null) {
        // Runs before resolving or dispatching, on every trigger.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Resolve `valueExpr` only when no explicit value is supplied; it may be
        // a literal ('up'), a state key ('$floor'), or empty.
        val effectiveValue = explicitValue ?: resolveString(spec.valueExpr, rowItem)
        // Written before dispatch so bound UI shows the new value at once. An empty value never
        // overwrites state.
        if (spec.optimisticStateKey.isNotEmpty() && effectiveValue.isNotEmpty()) {
            localState[spec.optimisticStateKey] = effectiveValue
        }
        onDispatchAction(spec.action, effectiveValue, spec.targetId)
        // Cleared only after dispatch; effectiveValue was already captured, so the value that was
        // sent is unaffected.
        if (spec.clearInputKey.isNotEmpty()) {
            localState[spec.clearInputKey] = ""
        }
        // Shown whenever dispatch returns normally, because the callback reports no result.
        if (spec.showToastOnSuccess && effectiveValue.isNotEmpty()) {
            val msg = AppStrings.uiaAppsSendSuccess(lang) + ": " + effectiveValue
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun parseHexColor(hex: String, fallback: Color = Color(0xFFFA2D55)): Color {
            return try {
                // A "#" is added when missing, so "FA2D55" and "#FA2D55" parse alike. Any parse
                // failure returns the fallback.
                Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
            } catch (_: Exception) {
                fallback
            }
        }

        /**
         * Scales RGB only, leaving alpha as is: 1.0 × 0.86 = 0.86. The clamp keeps factors above 1
         * within range.
         */
        fun darkenColor(color: Color, factor: Float = 0.86f): Color = Color(
            red = (color.red * factor).coerceIn(0f, 1f),
            green = (color.green * factor).coerceIn(0f, 1f),
            blue = (color.blue * factor).coerceIn(0f, 1f),
            alpha = color.alpha,
        )
    }
}
