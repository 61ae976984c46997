/*
 * Modal dialog that reads the JVM's memory figures through the management beans each time Run
 * builds it: the whole heap in the first row, then one row per memory pool, with used, committed
 * and max sizes in KB. OK only hides the dialog, while destroyFrame disposes it.
 */
package Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog with the JVM's heap and memory pools (used, committed and max in KB).
 */
public class JVMMemory extends JDialog {

	private static String[] columns = {"Name", "Type", "Used", "Committed", "Max"};

	public JVMMemory() {
		// No owner frame and modal, so setVisible in Run blocks until the dialog is hidden.
		super((Frame) null, true);
	}

	public void Run(String title) {
		setTitle(title + ": JVM Memory Pool");
		jbInit();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void jbInit() {
		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		// One extra row ahead of the pools holds the heap total.
		Object[][] rows = new Object[pools.size() + 1][];
		rows[0] = row("Heap", "Heap", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
		for (int i = 0; i < pools.size(); i++) {
			MemoryPoolMXBean pool = pools.get(i);
			rows[i + 1] = row(pool.getName(), pool.getType().toString(), pool.getUsage());
		}
		JTable jTable = new JTable(new DefaultTableModel(rows, columns) {
			public boolean isCellEditable(int row, int col) { return false; }
		});
		JButton jButtonOK = new JButton("OK");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding instead of disposing keeps the dialog for destroyFrame to release.
				setVisible(false);
			}
		});
		JPanel jPanelButtons = new JPanel();
		jPanelButtons.add(jButtonOK);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(jTable), BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
		setSize(new Dimension(600, 300));
	}

	private static Object[] row(String name, String type, MemoryUsage u) {
		return new Object[] {name, type, kb(u.getUsed()), kb(u.getCommitted()), kb(u.getMax())};
	}

	/**
	 * Max is -1 when the pool has no limit.
	 */
	private static String kb(long bytes) {
		// Integer division truncates: 1536 bytes shows as "1 KB".
		return bytes < 0 ? "undefined" : (bytes / 1024) + " KB";
	}

	public void destroyFrame() {
		dispose();
	}
}
