/*
 * Holds two Int values, res and title, with data class equality and copying.
 */
package com.velvilio.emulcustom.ui

data class ActionButton(val res: Int, val title: Int)
