/*
 * Sorts Drive copies so that the newest creation time comes first.
 */
package sa.zalmetra.pos.backup

import java.util.Comparator

/** Orders copies newest first by their creation time. */
internal class DriveCopiesByCreatedDesc : Comparator<DriveCopy> {
    /**
     * Comparing b to a reverses the natural order, so a created value of 5 sorts before 3.
     */
    override fun compare(a: DriveCopy, b: DriveCopy): Int = b.created.compareTo(a.created)
}
