/*
 * Formats a log entry as time, target and result, with two spaces between each.
 */
package com.cyberia.mbos.ui

internal object FlashLogEntryLabel : (FlashLog.Entry) -> CharSequence { /* 日志行文本 */
    override fun invoke(entry: FlashLog.Entry): CharSequence = "${entry.time}  ${entry.target}  ${entry.result}"
}
