package com.jaltezo.common.events

/**
 * Asks the host to close the current screen and go back to the previous one.
 */
class PopUpEvent : NavEvent()
