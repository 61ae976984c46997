package Algorithms.Distance;

/**
 * Pearson distance (1 - correlation, 0 to 2) between the columns (items) of a matrix whose rows
 * are observations. An observation missing (NaN) in either item of a pair is left out of that pair.
 */
public class DistancePearson {

  private double[][] Data;

  public void setData(double[][] Data) {
    this.Data = Data;
  }

  /**
   * Distances between the items the filter keeps (all items when it is null), in their order.
   */
  public double[][] MakeDistanceMatrix(boolean[] filter) {
    int items = Data[0].length;
    int n = 0;
    int[] index = new int[items];
    for (int j = 0; j < items; j++) if (filter == null || filter[j]) index[n++] = j;

    double[][] D = new double[n][n];
    for (int a = 0; a < n; a++) for (int b = a + 1; b < n; b++) {
      D[a][b] = D[b][a] = 1.0 - correlation(index[a], index[b]);
    }
    return D;
  }

  private double correlation(int x, int y) {
    int m = 0;
    double sx = 0, sy = 0;
    for (int i = 0; i < Data.length; i++) {
      if (Double.isNaN(Data[i][x]) || Double.isNaN(Data[i][y])) continue;
      sx += Data[i][x];
      sy += Data[i][y];
      m++;
    }
    double mx = sx / m, my = sy / m;
    double sxx = 0, syy = 0, sxy = 0;
    for (int i = 0; i < Data.length; i++) {
      if (Double.isNaN(Data[i][x]) || Double.isNaN(Data[i][y])) continue;
      double dx = Data[i][x] - mx, dy = Data[i][y] - my;
      sxx += dx * dx;
      syy += dy * dy;
      sxy += dx * dy;
    }
    return sxy / Math.sqrt(sxx * syy);
  }
}
