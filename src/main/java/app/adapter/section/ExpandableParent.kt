/*
 * Gives a section the child list that SectionedAdapter flattens after it.
 */
package app.adapter.section

interface ExpandableParent<C> {
    val childItems: ArrayList<C>
}
