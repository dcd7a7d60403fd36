/*
 * Groups step summaries under an optional title as an expandable parent, and childItems starts as
 * the same list given as childList.
 */
package com.jaltezo.sdk.data.models

import app.adapter.section.ExpandableParent
import com.jaltezo.sdk.data.models.JourneySummaryInternal.StepSummary

internal class SectionHeader (

    var childList: ArrayList<StepSummary>,
    var sectionText: String? = null
) : ExpandableParent<StepSummary> {
    override var childItems : ArrayList<StepSummary> = childList
}
