/*
 * Checks DataNETI.parseTableColumnsNames on a one-row table. A header with '#' starts an
 * experiment and its 'SE' twin does not, and the result ends with the column count, so six columns
 * with three starts give {0, 2, 4, 6}.
 */
package Model.NETI.Data;

import static org.junit.Assert.*;

import Algorithms.DataTable;

import org.junit.Test;

public class DataNETITest {

  @Test
  public void experimentsStartAtTaggedColumnsButNotAtTheirSEColumns() {
    DataTable T = DataTable.MakeDataTable(1, 6);
    T.setColumnsHeaders(new String[] {"a", "SE a", "b #", "SE b #", "c #2", "SE c #2"}, null, null);
    assertArrayEquals(new int[] {0, 2, 4, 6}, DataNETI.parseTableColumnsNames(T));
    T.setColumnsHeaders(new String[] {"a #", "b", "c", "d", "e", "f"}, null, null);
    assertArrayEquals(new int[] {0, 6}, DataNETI.parseTableColumnsNames(T));
  }
}
