/*
 * Holds one custom control: id, kind name, UI and position settings, and up to four lists of
 * report cells pairing a usage with a value. A cell gets a label when its value is positive, or
 * for any mouse usage except MOUSE_GD_X. name labels a single-cell report0. makeNote summarises
 * the lists a kind uses: report0 for all, report1 also for Slider, Knob and Dpad, and report2 and
 * report3 only for Dpad.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage

data class CstButtonInfo(
  var id: Int = 0,
  var type: String = "",      // CstBtnType 이름
  var note: String = "",
  var ui: CstUI = CstUI(),    // UI관련 설정 내용
  var local: CstLocal = CstLocal(),  // 위치정보
  var report0: List<CstReportCell>? = null,
  var report1: List<CstReportCell>? = null,
  var report2: List<CstReportCell>? = null,
  var report3: List<CstReportCell>? = null
) {
  
  /**
   * Returns report0's primary key text only when report0 holds exactly one cell that passes the
   * label rule; null, empty or multi-cell lists give an empty string. E.g. one keyboard cell with
   * value 1 and primary text "A " gives "A".
   */
  val name: String
    get() {
      var name: String? = ""
      report0?.let { list ->
        if (list.size == 1) {
          val e = list[0]
          if (e.usage.reportType == ReportType.Mouse) {
            // Non-short-circuit or: a mouse cell is labelled unless it is MOUSE_GD_X with a value
            // of zero or less.
            if ((e.usage != Usage.MOUSE_GD_X) or (e.value > 0)) {
              name = e.usage.keyInfo?.primary ?: ""
            }
          } else if (e.value > 0) {
            name = e.usage.keyInfo?.primary ?: ""
          }
        }
      }
      return name?.trim() ?: ""
    }
  
  /**
   * Appends "[key] " for each labelled cell. The 30-character check runs before each append, so
   * the text can pass 30 before " ..." is added and that list's loop stops.
   */
  fun makeNote(): String {
    var result = ""
    // 모든 버튼형은 report0 사용
    report0?.let {
      for(i in 0 until it.size) {
        if(result.length > 30) {
          result += " ..."
          break
        }
        val e = it[i]
        if (e.usage.reportType == ReportType.Mouse) {
          if ((e.usage != Usage.MOUSE_GD_X) or (e.value > 0)) {
            e.usage.keyInfo?.primary?.let { key ->
              result += "[$key] "
            }
          }
        } else {
          if (e.value > 0) {
            e.usage.keyInfo?.primary?.let { key ->
              result += "[$key] "
            }
          }
        }
      }
    }
    // 복합 버튼구조 추가 노트
    if (listOf("Slider", "Knob", "Dpad").contains(type)) {
      // Empty lists show as "[]", so each slot of a compound control keeps its place; e.g. a
      // Slider with no report0 and one report1 key "B" gives "[][B]".
      if(report0 == null || report0!!.isEmpty()) {
        result = "[]"
      }
      report1?.let {
        for(i in 0 until it.size) {
          if(result.length > 30) {
            result += " ..."
            break
          }
          val e = it[i]
          if (e.usage.reportType == ReportType.Mouse) {
            if ((e.usage != Usage.MOUSE_GD_X) or (e.value > 0)) {
              e.usage.keyInfo?.primary?.let { key ->
                result += "[$key] "
              }
            }
          } else {
            if (e.value > 0) {
              e.usage.keyInfo?.primary?.let { key ->
                result += "[$key] "
              }
            }
          }
        }
      }
      if(report1 == null || report1!!.isEmpty()) {
        result += "[]"
      }
      // Only Dpad also summarises report2 and report3, with the same label rule and empty
      // placeholders.
      if (type == "Dpad") {
        report2?.let {
          for(i in 0 until it.size) {
            if(result.length > 30) {
              result += " ..."
              break
            }
            val e = it[i]
            if (e.usage.reportType == ReportType.Mouse) {
              if ((e.usage != Usage.MOUSE_GD_X) or (e.value > 0)) {
                e.usage.keyInfo?.primary?.let { key ->
                  result += "[$key] "
                }
              }
            } else {
              if (e.value > 0) {
                e.usage.keyInfo?.primary?.let { key ->
                  result += "[$key] "
                }
              }
            }
          }
        }
        if(report2 == null || report2!!.isEmpty()) {
          result += "[]"
        }
        report3?.let{
          for(i in 0 until it.size) {
            if(result.length > 30) {
              result += " ..."
              break
            }
            val e = it[i]
            if (e.usage.reportType == ReportType.Mouse) {
              if ((e.usage != Usage.MOUSE_GD_X) or (e.value > 0)) {
                e.usage.keyInfo?.primary?.let { key ->
                  result += "[$key] "
                }
              }
            } else {
              if (e.value > 0) {
                e.usage.keyInfo?.primary?.let { key ->
                  result += "[$key] "
                }
              }
            }
          }
        }
        if(report3 == null || report3!!.isEmpty()) {
          result += "[]"
        }
      }
    }
    
    return result.trim()
  }
}
