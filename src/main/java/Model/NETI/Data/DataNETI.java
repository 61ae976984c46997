package Model.NETI.Data;

import Algorithms.DataTable;

import Data.DataTableAffy;

import java.util.Vector;

/**
 * Kinetic data: the columns are samples in time, and a column whose name holds " #" starts a new
 * experiment (" #3": one in which node 3 was perturbed).
 */
public class DataNETI extends DataTableAffy {

  /**
   * The column offsets where experiments start: 0, then every column whose name holds " #", then
   * the column count. Columns named "SE ..." are the SE partners that DataTableAffy adds and
   * start nothing.
   */
  public static int[] parseTableColumnsNames(DataTable T) {
    Vector<Integer> starts = new Vector<Integer>();
    starts.add(new Integer(0));
    for (int j = 1; j < T.getColumnsCount(); j++) {
      String name = T.getColumnName(j);
      if (name.indexOf(" #") > -1 && !name.startsWith("SE ")) starts.add(new Integer(j));
    }
    starts.add(new Integer(T.getColumnsCount()));
    int[] offsets = new int[starts.size()];
    for (int i = 0; i < offsets.length; i++) offsets[i] = starts.get(i).intValue();
    return offsets;
  }
}
