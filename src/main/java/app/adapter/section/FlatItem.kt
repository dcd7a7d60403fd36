/*
 * Wraps either a section header or one of its children as one adapter row. It records the section
 * index and, for a child, its index within that section.
 */
package app.adapter.section

class FlatItem<S : ExpandableParent<C>, C> {
    var isSection = false
    var section: S? = null
    var child: C? = null
    var childPosition = 0
    var sectionPosition: Int = 0

    constructor(section: S, sectionPosition: Int) {
        this.section = section
        this.sectionPosition = sectionPosition
        isSection = true
        // -1 marks a header row; onBindViewHolder throws for a non-section row carrying it.
        this.childPosition = -1
    }

    constructor(child: C, sectionPosition: Int, childPosition: Int) {
        this.child = child
        this.sectionPosition = sectionPosition
        isSection = false
        this.childPosition = childPosition
    }
}
