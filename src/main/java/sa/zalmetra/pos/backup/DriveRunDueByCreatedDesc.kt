/*
 * Orders Drive copies so that the most recently created one comes first.
 */
package sa.zalmetra.pos.backup

import java.util.Comparator

/** Orders copies newest first by their creation time. */
internal class DriveRunDueByCreatedDesc : Comparator<DriveCopy> {
    /**
     * The swapped operands give descending order, and equal creation times compare as zero.
     */
    override fun compare(a: DriveCopy, b: DriveCopy): Int = b.created.compareTo(a.created)
}
