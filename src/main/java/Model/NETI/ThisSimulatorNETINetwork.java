package Model.NETI;

import Data.DataTableAffy;

import Model.NETI.Simulator.SimulatorNETI;

/**
 * The simulator of the NETI model: Send hands the simulated data to the model.
 */
public class ThisSimulatorNETINetwork extends SimulatorNETI {

  private NETI_NETI Neti = null;

  public ThisSimulatorNETINetwork(NETI_NETI Neti) {
    this.Neti = Neti;
  }

  public void fromSimulator() throws Exception {
    Neti.fromSimulator((DataTableAffy) BD);
  }

  public void FromSimulator() throws Exception {
    super.FromSimulator();
    fromSimulator();
  }
}
