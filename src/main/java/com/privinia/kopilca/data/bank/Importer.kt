/*
 * Maps each statement row to one Entry with a name-based UUID built from the row's date, signed
 * amount, currency, lowercased description and occurrence number, so parsing the same statement
 * again yields the same ids. The sign picks income or expense, and the amount is stored unsigned.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import java.util.UUID
import kotlin.math.abs

/** Converts parsed statement rows into bank-sourced entries (money facts), deterministically. */
object Importer {

    /**
     * @param position where money sits — the id of the bank account the statement belongs to.
     * @param positionType the account's provider, carried verbatim onto [Entry.account];
     *   null → "bank".
     */
    fun toEntries(ops: List<BankOp>, position: String, positionType: String?): List<Entry> {
        val seen = HashMap<String, Int>()
        return ops.map { op ->
            val base = "${op.date}|${op.amountMinor}|${op.currency}|${op.description.lowercase()}"
            // occurrence counter keeps identical rows in one statement apart
            val occurrence = seen.merge(base, 1) { a, b -> a + b }!!
            // Two identical rows produce keys ending in |1 and |2, so they get distinct but
            // repeatable ids.
            val idKey = "kopilka-import|$base|$occurrence"
            // A zero amount fails the > 0 test and becomes an expense; the comment keeps at most
            // 200 characters of the description.
            Entry(
                id = UUID.nameUUIDFromBytes(idKey.toByteArray()).toString(),
                kind = if (op.amountMinor > 0) Kind.INCOME.key else Kind.EXPENSE.key,
                amountMinor = abs(op.amountMinor),
                currency = op.currency,
                category = BankCategories.of(op),
                account = positionType ?: "bank",
                position = position,
                note = op.description.take(200),
                date = op.date.toString(),
            )
        }
    }
}
