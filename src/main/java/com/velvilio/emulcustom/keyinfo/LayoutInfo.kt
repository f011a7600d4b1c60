package com.velvilio.emulcustom.keyinfo


object LayoutInfo {

    /**
     * Returns null for any pad type other than ABC, PAD and MOUSE. The layout follows the current
     * KeyStatus.pcType, so it reflects the stored value only after KeyStatus.init.
     */
    fun load(pcType: PadType) : List<List<RowLayout>>? {
        return when(pcType) {
            PadType.ABC   -> loadLayoutAbc()
            PadType.PAD   -> loadLayoutPad()
            PadType.MOUSE -> loadLayoutMouse()
            else -> null
        }
    }

    private fun loadLayoutAbc(): List<List<RowLayout>> {
        // These when branches have no else, so a new PcType needs a branch in each loader.
        return when (KeyStatus.pcType) {
            PcType.Windows -> usAbcWindows
            PcType.macOS   -> usAbcApple
        }
    }

    private fun loadLayoutPad(): List<List<RowLayout>> {
        return when (KeyStatus.pcType) {
            PcType.Windows -> usPadWindows
            PcType.macOS   -> usPadApple
        }
    }

    private fun loadLayoutMouse(): List<List<RowLayout>> {
        return when (KeyStatus.pcType) {
            PcType.Windows -> mousePadWindows
            PcType.macOS   -> mousePadApple
        }
    }

}
