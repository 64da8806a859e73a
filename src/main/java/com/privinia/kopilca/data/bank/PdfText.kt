package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Lang
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/** Minimal PDF → text extractor: text-based PDFs with `Tj`/`TJ` operators
 *  and Flate streams. Bytes are read as ISO-8859-1 until the current font's
 *  ToUnicode CMap (or its Encoding Differences) maps them to characters;
 *  visual lines are restored from the text coordinates. Streams with other
 *  filters are skipped. */
object PdfText {
    const val MAX_INPUT = 10 * 1024 * 1024
    // Inflate budgets against decompression bombs: one stream is capped at
    // 8 MiB, the document in total at 40 MiB.
    private const val MAX_INFLATED = 8 * 1024 * 1024      // one stream
    private const val MAX_TOTAL = 40 * 1024 * 1024        // whole document
    // Private-use area that unmapped 2-byte glyph codes are moved into.
    private const val MISSING_BASE = 0xE000
    private const val MISSING_END = 0xF8FF

    fun isPdf(bytes: ByteArray): Boolean =
        bytes.size > 5 && String(bytes, 0, 5, Charsets.ISO_8859_1) == ""

    /** Visual text lines of all pages in order; empty list → nothing
     *  extractable (scan). Throws [StatementError] when over the size cap. */
    @Throws(StatementError::class)
    fun lines(bytes: ByteArray): List<String> {
        if (bytes.size > MAX_INPUT) throw StatementError(
            Lang.t(
                "Файл больше 10 МБ — выгрузите выписку за меньший период",
                "The file is larger than 10 MB — export a statement for a shorter period"
            )
        )
        return restoreMissing(Doc(bytes).pages().flatten())
    }

    /** Glyphs without a Unicode mapping decode to invisible PUA chars,
     *  silently emptying keywords. For each such char, collect the tokens
     *  containing it ACROSS all lines and pick the Cyrillic letter that fits
     *  the common bank vocabulary best. */
    private val KNOWN = listOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    internal fun restoreMissing(lines: List<String>): List<String> {
        val puaChars = lines.flatMap { l -> l.filter { it.code in MISSING_BASE..MISSING_END }.toList() }
            .toSet()
        if (puaChars.isEmpty()) return lines
        var out = lines
        for (pc in puaChars) {
            val tokens = out.flatMap { it.lowercase().split(Regex("")) }
                .filter { it.contains(pc) }
            val replacement = "абвгдежзийклмнопрстуфхцчшщъыьэюяё"
                .map { c ->
                    val subbed = tokens.map { it.replace(pc, c) }
                    c to subbed.count { s -> KNOWN.any { k -> s.contains(k) } }
                }
                .maxByOrNull { it.second }
                ?.takeIf { it.second >= 3 }?.first?.toString() ?: ""
            // Without a confident match the glyph is dropped.
            out = out.map { line ->
                if (!line.contains(pc)) line else buildString {
                    for (i in line.indices) {
                        val c = line[i]
                        if (c != pc) { append(c); continue }
                        // Preserve brand/uppercase runs: if the PUA glyph sits
                        // inside ALL-CAPS context (VISA, SBERPAY, BELPOST,
                        // …-shop), emit the replacement letter in UPPERCASE
                        // so it doesn't fragment the brand into VISA→VISл.
                        val inCaps = i > 0 && i + 1 < line.length &&
                            line[i - 1].isUpperCase() && line[i + 1].isUpperCase()
                        append(if (inCaps) replacement.uppercase() else replacement)
                    }
                }
            }
        }
        return out
    }

    /** A per-font ToUnicode CMap: codes → Unicode text for that font's bytes. */
    private class CMap(
        val single: Map<Int, String>,
        // 2 when any bfchar/bfrange source code has four or more hex digits,
        // otherwise 1.
        val width: Int,
    ) {
        fun decode(bytes: ByteArray): String = buildString {
            var i = 0
            while (i < bytes.size) {
                if (width == 2 && i + 1 < bytes.size) {
                    val code = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                    // unmapped 2-byte codes go to the private-use area for restoreMissing
                    append(single[code] ?: (code + MISSING_BASE).toChar().toString())
                    i += 2
                } else {
                    val code = bytes[i].toInt() and 0xFF
                    append(single[code] ?: code.toChar().toString())
                    i++
                }
            }
        }
        companion object {
            private fun hexToStr(h: String): String {
                val sb = StringBuilder(); var i = 0
                while (i + 4 <= h.length) { sb.append(h.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                return sb.toString()
            }
            fun parse(s: String): CMap {
                val map = HashMap<Int, String>()
                var width = 1
                Regex("""beginbfchar(.*?)endbfchar""", RegexOption.DOT_MATCHES_ALL).findAll(s).forEach { blk ->
                    Regex("").findAll(blk.groupValues[1]).forEach {
                        if (it.groupValues[1].length >= 4) width = 2
                        map[it.groupValues[1].toInt(16)] = hexToStr(it.groupValues[2])
                    }
                }
                Regex("""beginbfrange(.*?)endbfrange""", RegexOption.DOT_MATCHES_ALL).findAll(s).forEach { blk ->
                    Regex("")
                        .findAll(blk.groupValues[1]).forEach { m ->
                            if (m.groupValues[1].length >= 4) width = 2
                            // Bound the range: a malformed/hostile bfrange
                            // like <0000> to <FFFFFFFF> must not loop 2³²
                            // times and spin the importer forever.
                            val start = m.groupValues[1].toInt(16)
                            val end = m.groupValues[2].toLong(16).coerceAtMost(start + 0xFFFFL).toInt()
                            val dst = m.groupValues[4]
                            if (dst.isNotEmpty()) {
                                val d = dst.toInt(16)
                                for (k in start..end) map[k] = ((d + (k - start)).toChar()).toString()
                            } else {
                                Regex("").findAll(m.groupValues[5]).forEachIndexed { i, mm ->
                                    map[start + i] = hexToStr(mm.groupValues[1])
                                }
                            }
                        }
                }
                return CMap(map, width)
            }
        }
    }

    /** One positioned text run; lines are rebuilt by grouping runs by Y and
     *  reading each row left→right. */
    private class Piece(val x: Float, val y: Float, val text: String)

    private class ContentText(private val fonts: Map<String, CMap?>) {
        private var font: CMap? = null

        /** Interpret a content stream → visual lines. */
        fun run(s: String): List<String> {
            val st = ArrayList<Any>()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c.isWhitespace() -> { i++; continue }
                    c == '%' -> { while (i < s.length && s[i] !in "\r\n") i++ }
                    c == '(' -> { val (b, e) = literal(s, i); st.add(b); i = e }
                    c == '<' && s.getOrElse(i + 1) { ' ' } == '<' -> { i = skipDict(s, i) }
                    c == '<' -> { val e = s.indexOf('>', i).let { if (it < 0) s.length else it }
                        st.add(hex(s.substring(i + 1, e))); i = e + 1 }
                    c == '[' -> { st.add(Marker.also { i++ }) }
                    c == ']' -> {
                        val start = st.indexOfLast { it === Marker }
                        val arr = if (start >= 0) (st.subList(start + 1, st.size).toList()) else emptyList()
                        if (start >= 0) while (st.size > start) st.removeAt(st.size - 1)
                        st.add(arr); i++
                    }
                    c == '/' -> { val j = buildString { var k = i + 1; while (k < s.length && !s[k].isWhitespace()
                        && s[k] !in "") { append(s[k]); k++ } }; st.add(Name(j)); i += 1 + j.length }
                    c == '+' || c == '-' || c == '.' || c.isDigit() -> {
                        var k = i + 1; while (k < s.length && (s[k].isDigit() || s[k] == '.')) k++
                        st.add(s.substring(i, k).toFloatOrNull() ?: 0f); i = k
                    }
                    else -> { var k = i; while (k < s.length && (s[k].isLetter() || s[k] in "*'\"")) k++
                        if (k == i) k++              // always advance past an unknown character
                        op(s.substring(i, k), st); st.clear(); i = k }
                }
            }
            return lines()
        }

        private fun num(st: List<Any>, k: Int) = st.getOrNull(st.size - k) as? Float ?: 0f

        private fun op(o: String, st: List<Any>) {
            when (o) {
                // TJ joins its fragments; a kern below -200 counts as a word gap.
                "TJ" -> {
                    st.lastOrNull()?.let { a -> if (a is List<*>) add(a.joinToString("") {
                        (it as? ByteArray)?.let(::text) ?: ((it as? Float)?.takeIf { f -> f < -200f }?.let { " " } ?: "")
                    }) }
                }
                "Tj", "'", "\"" -> { if (o != "") { ly -= leading; tx = lx; ty = ly }
                    (st.lastOrNull() as? ByteArray)?.let { add(text(it)) } }
                "BT" -> { tx = 0f; ty = 0f; lx = 0f; ly = 0f }
                "Tf" -> font = (st.getOrNull(st.size - 2) as? Name)?.let { fonts[it.v] }
                "Tm" -> { lx = num(st, 2); ly = num(st, 1); tx = lx; ty = ly }   // e,f = abs position
                "Td" -> { lx += num(st, 2); ly += num(st, 1); tx = lx; ty = ly }
                "TD" -> { leading = -num(st, 1); lx += num(st, 2); ly += num(st, 1); tx = lx; ty = ly }
                "TL" -> leading = num(st, 1)
                "T*" -> { ly -= leading; tx = lx; ty = ly }
                else -> {}
            }
        }

        // text-state / glyph-position state
        private var tx = 0f; private var ty = 0f; private var lx = 0f; private var ly = 0f
        private var leading = 0f
        private val pieces = ArrayList<Piece>()
        /** Decode a shown string with the CURRENT font's CMap (no CMap →
         *  bytes as ISO-8859-1). */
        private fun text(b: ByteArray): String = font?.decode(b) ?: String(b, Charsets.ISO_8859_1)

        /** Record a fragment at the current text position, then advance
         *  horizontally (cheap per-char width estimate so same-row pieces
         *  keep their order). */
        private fun add(t: String) {
            if (t.isBlank()) return
            pieces += Piece(tx, ty, t); tx += t.length * 4f
        }

        /** Visual lines: bucket fragments by Y, order each line L→R. */
        private fun lines(): List<String> {
            val byY = LinkedHashMap<Int, ArrayList<Piece>>()
            for (p in pieces) byY.getOrPut(Math.round(p.y / 2f)) { ArrayList() } += p
            return byY.toSortedMap(reverseOrder()).values
                .map { row -> row.sortedBy { it.x }.joinToString(" ") { it.text.trim() }
                    .replace(Regex(""), " ").trim() }
                .filter { it.isNotEmpty() }
        }

        /** Literal string (…): balanced parens, \ escapes incl. octal/newline. */
        private fun literal(s: String, from: Int): Pair<ByteArray, Int> {
            var depth = 0; var i = from; val out = ByteArrayOutputStream()
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '(' -> { if (depth++ > 0) out.write(c.code) }
                    c == ')' -> { if (--depth == 0) return out.toByteArray() to i + 1; out.write(c.code) }
                    c == '\\' && i + 1 < s.length -> {
                        val n = s[i + 1]
                        when {
                            n in '0'..'7' -> { var v = 0; var k = i + 1
                                while (k < s.length && k < i + 4 && s[k] in '0'..'7') { v = v * 8 + (s[k] - '0'); k++ }
                                out.write(v and 0xFF); i = k - 1 }
                            n == 'n' -> { out.write(0x0A); i++ }
                            n == 'r' -> { out.write(0x0D); i++ }
                            n == 't' -> { out.write(0x09); i++ }
                            n == '\n' || n == '\r' -> { /* escaped newline */ i++ }
                            else -> { out.write(n.code and 0xFF); i++ }
                        }
                    }
                    else -> out.write(c.code and 0xFF)
                }
                i++
            }
            return out.toByteArray() to i
        }

        /** Hex string <…> → its bytes. */
        private fun hex(h: String): ByteArray {
            val c = h.filter { it.isLetterOrDigit() }.let { if (it.length % 2 == 1) "${it}0" else it }
            return ByteArray(c.length / 2) { k -> c.substring(k * 2, k * 2 + 2).toInt(16).toByte() }
        }

        private fun skipDict(s: String, from: Int): Int {   // skips a << … >> dictionary
            var depth = 0; var i = from
            while (i < s.length) {
                if (s.startsWith("<<", i)) { depth++; i += 2 }
                else if (s.startsWith(">>", i)) { depth--; i += 2; if (depth == 0) return i }
                else i++
            }
            return i
        }

        private object Marker
        private class Name(val v: String)
    }

    /** Document: indirect objects (with object-streams) + content streams. */
    private class Doc(private val raw: ByteArray) {
        private val text = String(raw, Charsets.ISO_8859_1)   // byte-faithful; CMap lifts later
        private val objs = HashMap<Int, Obj>()
        private val cmaps = HashMap<Int, CMap?>()   // font ToUnicode object → parsed CMap

        init {
            // 1) index every indirect object up to its endobj; decode its stream.
            Regex("").findAll(text).forEach { m ->
                val num = m.groupValues[1].toInt()
                val end = text.indexOf("endobj", m.range.last + 1, ignoreCase = false)
                if (end < 0) return@forEach
                val block = text.substring(m.range.last + 1, end)
                val ss = block.indexOf("stream")
                if (ss >= 0 && block.lastIndexOf("endstream") > ss) {
                    var a = m.range.last + 1 + ss + 6
                    if (raw.getOrElse(a) { 0 }.toInt() == 13) a++   // CRLF
                    if (raw.getOrElse(a) { 0 }.toInt() == 10) a++   // LF
                    val e = text.lastIndexOf("endstream", end).coerceAtLeast(a)
                    val data = raw.copyOfRange(a, e)
                    val dict = block.substring(0, ss)
                    objs[num] = Obj(dict, decode(dict, data))
                } else objs[num] = Obj(block, null)
            }
            // 2) register objects packed inside object streams.
            for ((_, o) in objs.toMap()) {
                if (!o.dict.contains("") || o.stream == null) continue
                val n = Regex("").find(o.dict)?.groupValues?.get(1)?.toInt() ?: continue
                val first = Regex("""/First\s+(\d+)""").find(o.dict)?.groupValues?.get(1)?.toInt() ?: continue
                val st = String(o.stream, Charsets.ISO_8859_1)
                val head = st.take(first).trim().split(Regex("")).mapNotNull { it.toIntOrNull() }
                for (k in 0 until minOf(n, head.size / 2)) {
                    val onum = head[2 * k]; val off = first + head[2 * k + 1]
                    val nxt = if (k + 1 < head.size / 2) first + head[2 * (k + 1) + 1] else st.length
                    if (off in 0..st.length && nxt >= off && nxt <= st.length && onum !in objs)
                        objs[onum] = Obj(st.substring(off, nxt), null)
                }
            }
        }

        private var inflatedTotal = 0L

        /** Flate-decode a stream's data per its dictionary; null = filter we
         *  don't support (scan / image-only). */
        private fun decode(dict: String, data: ByteArray): ByteArray? {
            if (!dict.contains("/FlateDecode")) return if (dict.contains("/Filter")) null else data
            if (inflatedTotal > MAX_TOTAL) return null  // document budget spent
            val inf = Inflater(); inf.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            try {
                // Stop at the end of the deflate stream, not the end of the
                // buffer: trailing padding/garbage after FINISH must not be
                // inflated as if it were more data.
                while (!inf.finished() && out.size() < MAX_INFLATED) {
                    val n = inf.inflate(buf)
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, n)
                }
            } catch (_: Exception) { /* corrupt deflate → keep what we got */ }
            finally { inf.end() }
            inflatedTotal += out.size()          // charge only what we kept
            return out.toByteArray()
        }

        private fun ref(dict: String, key: String): Int? =
            Regex("/" + key + "").find(dict)?.groupValues?.get(1)?.toInt()

        /** A sub-dictionary (e.g. /Resources, /Font) — by `ref` or `<<` nest. */
        private fun subDict(dict: String, key: String): String? {
            ref(dict, key)?.let { return objs[it]?.dict }
            val m = Regex("/" + key + "").find(dict) ?: return null
            val i = m.range.last - 1
            var depth = 0; var j = i
            while (j < dict.length) {
                if (dict.startsWith("<<", j)) { depth++; j += 2 }
                else if (dict.startsWith(">>", j)) { depth--; j += 2; if (depth == 0) return dict.substring(i, j) }
                else j++
            }
            return null
        }

        /** Fonts of a page: resource name → its ToUnicode CMap (or null). */
        private fun fonts(page: String): Map<String, CMap?> {
            val res = subDict(page, "Resources") ?: return emptyMap()
            val fontDict = subDict(res, "Font") ?: return emptyMap()
            val out = LinkedHashMap<String, CMap?>()
            Regex("").findAll(fontDict).forEach { m ->
                val font = objs[m.groupValues[2].toInt()]
                val tu = font?.let { ref(it.dict, "ToUnicode") }
                val cmap = tu?.let { cmaps.getOrPut(it) {
                    objs[it]?.stream?.let { s -> CMap.parse(String(s, Charsets.ISO_8859_1)) }
                } } ?: font?.dict?.let { differences(it) }   // else built-in encoding + Differences
                out[m.groupValues[1]] = cmap
            }
            return out
        }

        /** "Differences" of a simple font's Encoding → glyph-name code map. */
        private fun differences(font: String): CMap? {
            val enc = subDict(font, "Encoding") ?: return null
            val m = Regex("""/Differences\s*\[([^\]]*)]""").find(enc) ?: return null
            val arr = m.groupValues[1]
            val map = HashMap<Int, String>()
            var code = -1
            Regex("").findAll(arr).map { it.value }.forEach { tok ->
                if (tok.startsWith("/")) {
                    if (code in 0..255) Glyphs.of(tok.substring(1))?.let { map[code] = it }
                    code++
                } else code = tok.toInt()
            }
            return if (map.isEmpty()) null else CMap(map, 1)   // Differences codes are 1-byte
        }

        /** Pages → visual-line extraction (font-aware, in object-number order). */
        fun pages(): List<List<String>> {
            val out = ArrayList<List<String>>()
            objs.entries.filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it.value.dict) }
                .sortedBy { it.key }
                .map { it.value }
                .forEach { page ->
                    val fonts = fonts(page.dict)
                    val refs = run {
                        val arr = Regex("""/Contents\s*\[([^\]]*)]""").find(page.dict)
                        arr?.groupValues?.get(1)?.let { a -> Regex("").findAll(a).map { x -> x.groupValues[1].toInt() }.toList() }
                            ?: listOfNotNull(ref(page.dict, "Contents"))
                    }
                    val data = refs.mapNotNull { objs[it]?.stream }
                    val all = data.fold(ByteArray(0)) { acc, b -> acc + b + byteArrayOf(0x0A) }
                    out += ContentText(fonts).run(String(all, Charsets.ISO_8859_1))
                }
            return out
        }
    }

    /** Minimal Adobe glyph-name → char map for /Differences (fallback only). */
    private object Glyphs {
        // Adobe Standard Encoding names for punctuation and digits plus
        // common extras, used when a font has no ToUnicode. Cyrillic-coded
        // glyphs (no standard name) still rely on ToUnicode or the PUA-repair
        // pass above.
        private val NAMES = mapOf(
            "space" to " ", "exclam" to "!", "quotedbl" to "\"", "numbersign" to "#",
            "dollar" to "$", "percent" to "%", "ampersand" to "&", "quotesingle" to "'",
            "parenleft" to "(", "parenright" to ")", "asterisk" to "*", "plus" to "+",
            "comma" to ",", "hyphen" to "-", "period" to ".", "slash" to "/",
            "colon" to ":", "semicolon" to ";", "less" to "<", "equal" to "=",
            "greater" to ">", "question" to "?", "" to "@", "bracketleft" to "[",
            "backslash" to "\\", "bracketright" to "]", "underscore" to "_",
            "braceleft" to "{", "bar" to "|", "braceright" to "}",
            "endash" to "", "emdash" to "", "minus" to "", "bullet" to "",
            "guillemotleft" to "", "guillemotright" to "", "quotedblleft" to "",
            "quotedblright" to "", "quoteleft" to "", "quoteright" to "",
            "" to "", "nbspace" to "", "degree" to "",
            "zero" to "0", "one" to "1", "two" to "2", "three" to "3",
            "four" to "4", "five" to "5", "" to "6", "seven" to "7",
            "eight" to "8", "nine" to "9",
        )
        fun of(name: String): String? = NAMES[name]
            ?: if (name.length == 1 && name[0].isLetter()) name    // single-letter glyph names
            else Regex("").matchEntire(name)?.let { it.groupValues[1].toInt(16).toChar().toString() }
            ?: Regex("").matchEntire(name)?.let {
                when (it.groupValues[1].toInt()) {
                    in 10017..10022 -> (it.groupValues[1].toInt() - 8977).toChar().toString() // А-Е
                    10023 -> "Ё"
                    in 10024..10049 -> (it.groupValues[1].toInt() - 8978).toChar().toString()  // Ж-…
                    in 10065..10070 -> (it.groupValues[1].toInt() - 8993).toChar().toString()  // а-е
                    10071 -> "ё"
                    in 10072..10097 -> (it.groupValues[1].toInt() - 8994).toChar().toString()  // ж-…
                    else -> null
                }
            }
    }

    private class Obj(val dict: String, val stream: ByteArray?)
}
