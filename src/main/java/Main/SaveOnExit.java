/*
 * Modal dialog that stacks the given panels in one column and reports whether the user chose OK;
 * Run packs it, shows it, blocks until it closes and returns the result.
 */
package Main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog listing the save-on-exit panels of an experiment, one under another, with OK and
 * Cancel.
 */
public class SaveOnExit extends JDialog {

	/**
	 * Starts as CANCEL_OPTION, so closing the window by its frame counts as Cancel; only the OK
	 * button changes it.
	 */
	private int result = JOptionPane.CANCEL_OPTION;
	private JPanel jPanelList = new JPanel(new GridLayout(0, 1, 2, 2));
	private JPanel jPanelButtons = new JPanel();
	private JButton jButtonOK = new JButton("OK");
	private JButton jButtonCancel = new JButton("Cancel");

	public SaveOnExit(Frame owner, ArrayList panels) {
		super(owner, "Save on Exit", true);
		// Each element must be a Component, or the cast throws before the dialog is built.
		for (Object p : panels) jPanelList.add((Component) p);
		jbInit();
	}

	private void jbInit() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		jPanelList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jPanelList, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
		jPanelButtons.add(jButtonOK);
		jPanelButtons.add(jButtonCancel);
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result = JOptionPane.OK_OPTION;
				dispose();
			}
		});
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Shows the dialog and waits: OK_OPTION for OK, CANCEL_OPTION for Cancel or closing.
	 */
	public int Run() {
		pack();
		setLocationRelativeTo(null);
		// Modal, so this returns only after a button or the close box has disposed the dialog.
		setVisible(true);
		return result;
	}
}
