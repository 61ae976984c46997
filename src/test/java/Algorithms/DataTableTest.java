/*
 * Checks that a header value set on a 2×2 table made by MakeDataTable survives
 * ShrinkDataTable(null, null).
 */
package Algorithms;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataTableTest {

  @Test
  public void madeAndCopiedTablesTakeAnyHeaderValue() {
    DataTable t = DataTable.MakeDataTable(2, 2);
    t.setTableHeader(0, 0, new Double(1));
    assertEquals(new Double(1), t.ShrinkDataTable(null, null).getTableHeader(0, 0));
  }
}
