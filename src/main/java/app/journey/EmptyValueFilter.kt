/*
 * A predicate that matches dimensions whose value is null or an empty string.
 */
package app.journey

import com.jaltezo.common.metrics.Dimension

internal object EmptyValueFilter : (Dimension) -> Boolean {
    override fun invoke(dimension: Dimension): Boolean {
        return dimension.value.isNullOrEmpty()
    }
}
