/*
 * Kinds of custom controls; their names select default layout and note format.
 */
package com.velvilio.emulcustom.keyinfo

enum class CstBtnType {
  Simple,
  Macro,
  Slider,
  Knob,
  Dpad,
  MousePad
}
