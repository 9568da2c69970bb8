package jk.utils;

import java.util.Collections;
import java.util.LinkedList;

/** Holds the last 3 values put. */
public class DatQueu
{
  private final LinkedList<Integer> last = new LinkedList<>();

  /** Puts v and returns the value most of the held ones have; on a tie, the newest. */
  public synchronized int putAndGetMajority(int v)
  {
    last.addFirst(v);
    if (last.size() > 3)
      last.removeLast();
    // The list runs newest first and only a higher count replaces best, so a tie goes to the
    // newest: 5, 7, 9 give 9, and 5, 7, 5 give 5.
    int best = v, bestCount = 0;
    for (int c : last)
    {
      int n = Collections.frequency(last, c);
      if (n > bestCount)
      {
        best = c;
        bestCount = n;
      }
    }
    return best;
  }
}
