// Stand-in for the support library's ArraySet (not served in this form): a Set, here backed by
// java.util.HashSet.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E>
{
}
