package com.velvilio.emulcustom.keyinfo

/**
 * One choice of a list dialog: its text and icon.
 */
data class InfoList(val nameId: Int, val imageId: Int)
