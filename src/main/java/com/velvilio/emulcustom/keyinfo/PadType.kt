/*
 * Lists the four pad kinds: ABC, PAD, MOUSE and CUSTOM.
 */
package com.velvilio.emulcustom.keyinfo

enum class PadType {
    ABC, PAD, MOUSE, CUSTOM }
