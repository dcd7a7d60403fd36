package com.jaltezo.common.metrics

/**
 * One metric: its name, its value as text and its dimensions. The property names are the field
 * names of the logged JSON.
 */
data class MetricLoggingRequest(
    val name: String,
    val value: String,
    val stats_aggregation: Int = 1,
    val dimensions: List<Dimension>,
    val utc_timestamp: Long
)
