/*
 * Tests DataTableAffy on tab-separated files made of a column-name line, a time line, then rows of
 * name, index and values. Without SE columns, an SE column of 0.1 follows each value column; saved
 * data loads back unchanged. Given SE at or below zero becomes 0.1, an export into a missing
 * folder throws IOException, and a click on a spare plot cell leaves the row selection unchanged.
 */
package Data;

import static org.junit.Assert.*;

import Main.Gui;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.Test;

public class DataTableAffyTest {

  /**
   * Writes text to a temporary file that is deleted when the JVM exits.
   */
  static File write(String text) throws Exception {
    File f = File.createTempFile("data", ".txt");
    f.deleteOnExit();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  @Test
  public void dataWithoutSEGetsSEColumnsAndSavesAndLoadsAgain() throws Exception {
    DataTableAffy data = new DataTableAffy();
    // Two value columns, t0 and t1, become four: t0, SE t0, t1, SE t1. Column 3 keeps t1's time 2
    // as its index.
    data.importData(write("Node\tIndex\tt0 #\tt1\nTime\tIndex\t0\t2\nA\t0\t1.5\t2\nB\t1\t3\t4\n").getPath(), false);
    assertTrue(data.isDataReady);
    assertEquals(4, data.getDataTable().getColumnsCount());
    assertEquals("SE t1", data.getDataTable().getColumnName(3));
    assertEquals(2.0, data.getDataTable().getColumnIndex(3), 0);
    // Values are read row by row: A's 1.5 and 2, then B's 3 and 4.
    assertArrayEquals(new double[] {1.5, 2, 3, 4}, data.getMEasVector(), 0);
    assertArrayEquals(new double[] {0.1, 0.1, 0.1, 0.1}, data.getSEasVector(), 0);

    File saved = File.createTempFile("saved", ".txt");
    saved.deleteOnExit();
    data.exportData(saved.getPath(), false);
    DataTableAffy again = new DataTableAffy();
    again.importData(saved.getPath(), false);
    assertEquals(4, again.getDataTable().getColumnsCount());
    assertArrayEquals(data.getMEasVector(), again.getMEasVector(), 0);
    assertArrayEquals(data.getSEasVector(), again.getSEasVector(), 0);
    assertEquals("B", again.getDataTable().getRowName(1));
  }

  @Test
  public void givenSEAtOrBelowZeroIsReplacedByTheDefaultNoise() throws Exception {
    DataTableAffy data = new DataTableAffy();
    // The file already holds one SE column, so none is added; A's 0.5 is kept, and B's 0 becomes
    // 0.1.
    data.importData(write("Node\tIndex\tt0\tSE t0\nTime\tSE\t0\t0\nA\t0\t1\t0.5\nB\t1\t2\t0\n").getPath(), false);
    assertEquals(2, data.getDataTable().getColumnsCount());
    assertArrayEquals(new double[] {0.5, 0.1}, data.getSEasVector(), 0);
  }

  @Test
  public void savingIntoAMissingFolderFails() throws Exception {
    DataTableAffy data = new DataTableAffy();
    data.importData(write("Node\tIndex\tt0\nTime\tIndex\t0\nA\t0\t1\n").getPath(), false);
    try {
      // The parent is a temporary file's path plus ".missing", a folder that does not exist.
      data.exportData(new File(write("").getPath() + ".missing", "saved.txt").getPath(), false);
      fail("saved into a missing folder");
    }
    catch (java.io.IOException e) {}
  }

  @Test
  public void aClickOnASpareCellOfThePlotGridSelectsNoRow() throws Exception {
    final DataTableAffy data = new DataTableAffy();
    data.importData(write("Node\tIndex\tt0\nTime\tIndex\t0\nA\t0\t1\nB\t1\t2\nC\t2\t3\n").getPath(), false);
    // Swing components are driven on the event thread.
    Gui.edt(new Callable<Object>() {
      public Object call() {
        JComboBox view = Gui.all(data, JComboBox.class).get(0);
        // The value table is fetched while the Table view is shown, and the view then switches to
        // Plot.
        view.setSelectedItem("Table");
        JTable value = Gui.all(data, JTable.class).get(0);
        view.setSelectedItem("Plot");
        // Sets every Integer-valued spinner to 2; the asserts below expect grid cell (1,0) to hold
        // the third node's plot and cell (1,1) to be empty.
        for (JSpinner s : Gui.all(data, JSpinner.class)) if (s.getValue() instanceof Integer) s.setValue(2);
        JTable plot = Gui.all(data, JTable.class).get(0);
        java.awt.Rectangle spare = plot.getCellRect(1, 1, false), last = plot.getCellRect(1, 0, false);
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_CLICKED, 0, 0, last.x + 1, last.y + 1, 1, false));
        // Table row 4 is C, because rows 0 and 1 hold the names and times, and A starts at row 2.
        assertEquals(4, value.getSelectedRow());
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_CLICKED, 0, 0, spare.x + 1, spare.y + 1, 1, false));
        assertEquals(4, value.getSelectedRow());
        return null;
      }
    });
  }
}
