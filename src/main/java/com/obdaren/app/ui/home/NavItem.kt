/*
 * Pairs a menu label with the action to run for it.
 */
package com.obdaren.app.ui.home

data class NavItem(val label: String, val action: () -> Unit)
