package com.jaltezo.common.events

/**
 * A navigation request from a view model to the screen that hosts it.
 */
open class NavEvent
