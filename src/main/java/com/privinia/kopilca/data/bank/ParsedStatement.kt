package com.privinia.kopilca.data.bank

/** Result of parsing, with basic diagnostics. */
data class ParsedStatement(val ops: List<BankOp>, val skipped: Int, val source: StatementSource = StatementSource())
