/*
 * Orders parts by usedAt through compareValues, which sorts nulls first.
 */
package africa.aquaops.tech.data

internal class PartUsedAtComparator : Comparator<PartDto> {
    override fun compare(a: PartDto, b: PartDto): Int = compareValues(a.usedAt, b.usedAt)
}
