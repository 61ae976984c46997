/*
 * Checks MapValue with int, double, boolean and string values. A missing key is stored with the
 * given default and returned, a stored key wins over any later default, and keys with another
 * prefix are kept apart.
 */
package Algorithms;

import static org.junit.Assert.*;

import java.util.TreeMap;

import org.junit.Test;

public class UniversalTest {

  @Test
  public void mapValueReadsAStoredValueOrStoresTheGivenOne() {
    TreeMap<String, String> map = new TreeMap<String, String>();
    assertEquals(7, Universal.MapValue(map, "p", "C", "n", 7));
    assertEquals(1, map.size());
    assertEquals(7, Universal.MapValue(map, "p", "C", "n", 9));
    assertEquals(9, Universal.MapValue(map, "q", "C", "n", 9));
    // Stores "2.5" under the first key with p replaced by r, so the double read for prefix r finds
    // it instead of its default 1.0.
    map.put(map.firstKey().replace("p", "r"), "2.5");
    assertEquals(2.5, Universal.MapValue(map, "r", "C", "n", 1.0), 0);
    assertEquals(true, Universal.MapValue(map, "p", "C", "b", true));
    assertEquals(true, Universal.MapValue(map, "p", "C", "b", false));
    assertEquals("", Universal.MapValue(map, "p", "C", "s", ""));
    assertEquals("", Universal.MapValue(map, "p", "C", "s", "x"));
  }
}
