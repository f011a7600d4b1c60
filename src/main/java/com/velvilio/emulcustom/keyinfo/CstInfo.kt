package com.velvilio.emulcustom.keyinfo

// global value - button default size

// divide as display  width, height
const val divPrH: Float = 16.0f
const val divPrV: Float = 28.0f
const val divLsH: Float = 30.0f
const val divLsV: Float = 14.0f

// button default width
const val dwButton: Int = 6       //button column width
/**
 * Widths are counted in grid columns. CstLocal divides them by the column count to get screen
 * fractions.
 */
const val dwKnobDpad: Int = 8     //knob_doubl/dpad column width
const val dwMousepad: Int = 10    //mousepad column width

// minimun button size
const val defineMinSize: Int = 4
