/*
 * Turns raw statement bytes into an import preview. Null bytes yield an unreadable error at once.
 * Otherwise the parsed operations, skipped count and source fill the preview, which counts
 * operations not in Money.currency as foreign. buildPreview then gets the account remembered for
 * that source, or an empty one.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.StatementError
import com.privinia.kopilca.data.bank.StatementParser
import com.privinia.kopilca.data.bank.StatementSources
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru

internal suspend fun MainViewModel.buildImportPreview(bytes: ByteArray?): ImportPreview {
    if (bytes == null) {
        return ImportPreview(error = Ru.IMPORT_UNREADABLE)
    }
    // Statement errors become a preview carrying the error's message.
    return try {
        val statement = StatementParser.parse(bytes)
        val ops = statement.ops
        // A missing source key becomes empty and is still used to look up importAccounts.
        val sourceKey = StatementSources.key(owner, statement.source).orEmpty()
        // Reuse the account remembered for this source only if it still exists and is not deleted.
        val saved = importAccounts.value[sourceKey]
            ?.takeIf { id -> repo.positions.value.any { it.id == id && !it.deleted } }
        ImportPreview(
            ops = ops,
            skipped = statement.skipped,
            otherCurrency = ops.count { it.currency != Money.currency },
            source = statement.source,
            sourceKey = sourceKey,
        ).buildPreview(saved.orEmpty())
    } catch (e: StatementError) {
        ImportPreview(error = e.message ?: "")
    }
}
