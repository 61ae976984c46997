/*
 * Connects a DataNETI panel to the NETI_NETI model passed at construction and forwards opening,
 * closing, row selection and both plots to it. The model hears of an open only when the superclass
 * has marked the data ready; a close always reaches it.
 */
package Model.NETI;

import Model.NETI.Data.DataNETI;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The data panel of the NETI model: it hands opening, closing, row selection and the fit plots
 * to the model.
 */
public class ThisDataNETIProc extends DataNETI {

  /**
   * Every forwarding method dereferences this, so it must not be null.
   */
  private NETI_NETI Neti = null;

  public ThisDataNETIProc(NETI_NETI Neti) {
    this.Neti = Neti;
  }

  public void openData() {
    // Runs first so isDataReady reflects the data just opened.
    super.openData();
    if (isDataReady) Neti.openData();
  }

  public void closeData() {
    super.closeData();
    Neti.closeData();
  }

  protected void RowSelected(int SelectedRow) {
    Neti.RowSelected(SelectedRow);
  }

  protected void setPrimaryPlot(XYSeriesCollection primaryDataset, int Node, boolean _Linear_X, boolean _Linear_Y, double _LogBase_) {
    Neti.setPrimaryPlot(primaryDataset, Node, _Linear_X, _Linear_Y, _LogBase_);
  }

  protected void setSecondaryPlot(XYSeriesCollection secondaryDataset, NumberAxis xyAxis, int Node, boolean _Linear_X, boolean _Linear_Y, double _LogBase_) {
    Neti.setSecondaryPlot(secondaryDataset, xyAxis, Node, _Linear_X, _Linear_Y, _LogBase_);
  }
}
