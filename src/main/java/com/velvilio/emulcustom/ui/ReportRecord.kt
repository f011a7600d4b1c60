/*
 * Holds one process-wide record of pressed-key report cells, with mode flags and an index.
 */
package com.velvilio.emulcustom.ui

import com.velvilio.emulcustom.keyinfo.CstReportCell

//******************************************************************************************
//
// 押下キー記録
//
//******************************************************************************************
object ReportRecord {
    var isActive = false
    var isSingleKey = false
    var isMacro = false
    var index = 0
    var data = arrayListOf<CstReportCell>()

    fun add(cell: CstReportCell) {
        data.add(cell)
    }

    fun clear() {
        // Only the list is emptied; the flags and index keep their values.
        data.clear()
    }
}
