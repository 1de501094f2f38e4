package africa.aquaops.tech.domain

/**
 * Announcement and notice bodies are plain text with two marks: a line that starts with "- " or
 * "* " is a bullet, and text between double asterisks is bold. Everything else shows as written.
 */
object PlainText {
    data class Span(val text: String, val bold: Boolean)
    data class Block(val bullet: Boolean, val spans: List<Span>)

    /** One block per non-blank line; the parts between "**" marks alternate plain and bold. */
    fun parse(body: String): List<Block> = body.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        val bullet = line.startsWith("- ") || line.startsWith("* ")
        val text = if (bullet) line.drop(2).trimStart() else line
        Block(bullet, text.split("**").mapIndexedNotNull { i, s -> if (s.isEmpty()) null else Span(s, i % 2 == 1) })
    }
}
