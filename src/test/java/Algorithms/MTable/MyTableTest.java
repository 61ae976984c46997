/*
 * Checks that setRowsCount(3) on a table of one header row and one value row leaves three rows
 * after the header.
 */
package Algorithms.MTable;

import static org.junit.Assert.*;

import org.junit.Test;

public class MyTableTest {

  @Test
  public void setRowsCountGivesTheRequestedRowsAboveTheMinimum() {
    MyTable t = new MyTable(new Object[][] {{"Exponent"}, {new Double(0)}}, 1, -1);
    t.setRowsCount(3);
    assertEquals(3, t.getTableArray().length - 1);
  }
}
