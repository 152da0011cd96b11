/*
 * A modal confirmation dialog with an HTML message and two buttons. The first button reports
 * acceptance to the UpdateUIListener and then disposes the dialog. The second button ends the
 * whole JVM with status 0. The caller builds the dialog, sets its message with setText and then
 * calls setVisible(true), which blocks until the dialog is closed because the dialog is modal.
 */
package tv.tz.boot.view;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import tv.tz.boot.UpdateUIListener;

public class InformationDialog extends JDialog {

	private static final long serialVersionUID = 1596831357735946153L;
	
	private JLabel textLabel;

	public InformationDialog(Window parent, final UpdateUIListener updateUIListener) {
        super(parent);
		// Modality is set before the dialog is ever shown, so setVisible(true) will block its
		// caller.
		setModal(true);
        Box b = Box.createVerticalBox();
        b.add(Box.createGlue());
        textLabel = new JLabel();
        b.add(textLabel);

        getContentPane().add(b, BorderLayout.PAGE_START);
        JPanel buttonsPanel = new JPanel();
        JButton okButton      = new JButton("Продолжить");
        okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The listener is told about the acceptance before dispose, so it runs while the
				// dialog is still on screen.
				updateUIListener.handlePermissionAcceptClicked();
				InformationDialog.this.dispose();
			}
		});    
        JButton exitButton      = new JButton("Выход");
        exitButton.addActionListener(new java.awt.event.ActionListener() {
        	@Override
        	public void actionPerformed(java.awt.event.ActionEvent evt) {
				System.exit(0);
        	} 
        });
        buttonsPanel.add(okButton);
        buttonsPanel.add(exitButton);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        setSize(320, 150);
        setResizable(false);
        setLocationRelativeTo(parent);
	}

	public void setText(String text) {
		// The text is wrapped in an HTML paragraph so the JLabel wraps long lines. It uses the
		// look-and-feel label font family at 10px, and the text is inserted as is, so any markup
		// in it is rendered.
		textLabel.setText("<html><p style=\"font-family:"+UIManager.getFont("Label.font").getFamily()+";font-size:10px\", text-align: center>" + text + "</p></html>");
	}

}
