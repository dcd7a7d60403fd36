package com.jaltezo.common.metrics

/**
 * One name/value tag of a metric.
 */
data class Dimension(val name: String, val value: String?)
