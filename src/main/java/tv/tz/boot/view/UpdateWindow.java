/*
 * An update dialog laid out as one GridBag column: a message pane, a progress bar hidden at first,
 * a link pane and a row of buttons. The constructor builds the layout and schedules the dialog to
 * be shown. Callers then change it through the show methods, updateProgressBar and updateButtons,
 * and each of these makes its Swing changes through SwingUtilities.invokeLater, so widgets are
 * changed on the event dispatch thread whatever thread calls them. Button presses are passed back
 * to the shared UpdateUIListener.
 */
package tv.tz.boot.view;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import tv.tz.boot.ResourceReader;
import tv.tz.boot.StaticPropertiesStorage;
import tv.tz.boot.UpdateUIListener;

public class UpdateWindow extends JDialog {

	private static final long serialVersionUID = -1309866235407213694L;
	/**
	 * The range is 0 to 1000, so one unit is a tenth of a percent.
	 */
	protected JProgressBar jProgressBar;
	protected JButton buttonDownload;
	protected JEditorPane question;
    protected JEditorPane urlLabel;
	protected Font font;
	protected JPanel buttonsPanel;
	/**
	 * The same listener is handed to the InformationDialog opened by showPermissionWarning.
	 */
	protected UpdateUIListener updateUIListener;

	/**
	 * Milliseconds of the last progress value sent to the UI; the start value 0 lets the first
	 * call through.
	 */
	private long lastProgressUpdate = 0;

	public UpdateWindow(UpdateUIListener updateUIListener, Window parentWindow) {
		this.updateUIListener = updateUIListener;
		try {
			// The look and feel is set before any component is created so the components pick it
			// up; if this fails, only a message is printed and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out.println(String.format("Exception seting look and feel for UpdateWindow: %s", e.toString()));
		}
		// The font is read after the look and feel is set, so all the HTML text below follows that
		// look's label font.
		font = UIManager.getFont("Label.font");
		setTitle("Обновление Futuron");

		setResizable(false);
		// The window's close control does nothing; the dialog is left only through the exit
		// button's listener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setSize(new Dimension(420, 220));

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setName("Panel.Dialog");
		setContentPane(panel);

		question = createUpdateText();

		jProgressBar = new JProgressBar();
		jProgressBar.setFont(font);
		jProgressBar.setMinimum(0);
		jProgressBar.setMaximum(1000);
		jProgressBar.setStringPainted(true);
		jProgressBar.setVisible(false);

		// The message pane and link pane get weight 0.1 while the progress bar and button row get
		// 1.0, so most spare space goes to the latter two.
		panel.add(question, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.1, 0.1,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));

		panel.add(jProgressBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
				
		urlLabel = new JEditorPane();
        urlLabel.setContentType("text/html;Content-Type=utf-8");
        urlLabel.setEditable(false);
        urlLabel.setOpaque(false);
        urlLabel.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// The link is opened in the system browser; any failure, such as an
						// unsupported desktop, is only printed.
						Desktop.getDesktop().browse(event.getURL().toURI());
					} catch (Exception e) {
						System.err.println("Exception openning update url: " + e);
					}
				}
			}
		});

        panel.add(urlLabel,  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.1, 0.1,
        		GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		createExitButton();

		panel.add(buttonsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.LAST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 10, 5), 0, 0));

		// Only a dialog with a parent is modal and centred on that parent; without one it is
		// centred on the screen.
		if (parentWindow != null) {
			setLocationRelativeTo(parentWindow);
			setModal(true);
		} else {
			setLocationRelativeTo(null);
		}
		
		// Showing is deferred to the event thread, so the constructor returns before a modal
		// dialog starts blocking. Turning always-on-top on and then off raises the window to the
		// front once without keeping it above other windows.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVisible(true);
				setAlwaysOnTop(true);
				setAlwaysOnTop(false);
				requestFocus();
			}
			
		});
		
	}

	protected JEditorPane createUpdateText() {
			JEditorPane question = new JEditorPane();
			question.setContentType("text/html;Content-Type=utf-8");
			question.setEditable(false);
			question.setOpaque(false);
			question.setText("");
			return question;
	}

	public void showMainText() {
		// The property is read on the calling thread, and the link text is built from it as base
		// URL plus "/futuron/client".
		String baseURL = StaticPropertiesStorage.getInstance().getProperties().getProperty(ResourceReader.BASE_URL);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String url = "<html><p style=\"font-family:"+font.getFamily()+";font-size:9px\", text-align: center>"
						+ "Вы также можете скачать актуальную версию приложения по ссылке <a href=\"" + baseURL + "/futuron/client\">" + baseURL + "/futuron/client</a></p></html>";
				urlLabel.setText(url);
			}
		});
	}
	
	public void showMajorUpdateText(String newVersion) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				question.setText("<html><p style=\"font-family:"+font.getFamily()+";font-size:10px\", text-align: center>"
					+ "Доступна новая версия программы: " + newVersion + "</p></html>");
			}
		});
	}

	/**
	 * The link pane is hidden because this message carries its own download link inside the
	 * message pane.
	 */
	public void showLinuxMajorUpdateText(String newVersion, String downloadUrl) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				urlLabel.setVisible(false);
				StringBuilder message = new StringBuilder("<html><p style=\"font-family:"+font.getFamily()+";font-size:10px\", text-align: center>");
				message.append("Доступна новая версия программы: " + newVersion);
				message.append(". ");
				message.append("<br>Вы можете скачать обновление по ссылке:<br> <a href=\"" + downloadUrl + "\">" + downloadUrl + "</a></p></html>");
				question.setText(message.toString());
			}
		});
	}

	/**
	 * Plain text, not HTML. The preparing flag picks between the two phase messages, so (false, 3,
	 * 10) shows the download message with 3 of 10.
	 */
	public void showMinorUpdateText(boolean preparing, int currentFile, int totalFiles) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (preparing) {
					question.setText("Подготовка к загрузке обновления: " + currentFile + " из " + totalFiles);
				} else {
					question.setText("Загрузка обновления: " + currentFile + " из " + totalFiles);
				}
			}
		});

	}

	/**
	 * The button reacts to mouse presses only, through a MouseAdapter, not to keyboard activation
	 * of the button.
	 */
	private void createExitButton() {
		JButton buttonExit = createButton("Выход");
		buttonsPanel.add(buttonExit);

		buttonExit.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				updateUIListener.handleExitClicked();
			}
		});
	}

	/**
	 * Used for both the download and the repeat captions, and each call replaces the
	 * buttonDownload field with the newest button.
	 */
	protected void createDownloadButton(String text) {
		buttonDownload = createButton(text);
		buttonDownload.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A disabled button still gets mouse events, so a press counts only while the button
				// is enabled. It is disabled before the listener runs, so the download cannot be
				// started twice from this button.
				if (buttonDownload.isEnabled()) {
					buttonDownload.setEnabled(false);
					updateUIListener.handleDownloadClicked();
				}
			}
		});
		buttonsPanel.add(buttonDownload);
	}

	/**
	 * The warning dialog is built and shown on the event thread and, being modal, holds input
	 * until one of its buttons is pressed.
	 */
	public void showPermissionWarning() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Window parentWindow = SwingUtilities.windowForComponent(UpdateWindow.this);
				InformationDialog jDialog = new InformationDialog(parentWindow, updateUIListener);
				jDialog.setTitle("Внимание");
				jDialog.setText("Перед обновлением убедитесь, что программа запущена от имени администратора компьютера. Иначе обновление не будет установлено.");
				jDialog.setVisible(true);
			}
		});
	}

	/**
	 * The same 105 by 24 size is set as minimum, preferred and current size, so FlowLayout gives
	 * every button that size whatever its caption.
	 */
	protected JButton createButton(String caption) {
		JButton button = new JButton(caption);
		Dimension dimension = new Dimension(105, 24);
		button.setMinimumSize(dimension);
		button.setPreferredSize(dimension);
		button.setSize(dimension);
		button.setVisible(true);
		return button;
	}

	public void updateProgressBar(final Integer percent) {
		// Calls that arrive within 100 ms of the last accepted one are dropped, not queued, so a
		// value passed in that window is never shown; the final value 1000 is always shown.
		if (percent == 1000 || System.currentTimeMillis() - lastProgressUpdate > 100) { // update only every 100 ms
			lastProgressUpdate = System.currentTimeMillis();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!jProgressBar.isVisible()) {
						jProgressBar.setVisible(true);
					}
					// For example, 375 becomes 37.5 percent and 1000 becomes 100.0 percent.
					jProgressBar.setString((float) percent / 10 + "%");
					jProgressBar.setValue(percent);
				}
			});

		}
	}

	public void showErrorMessage() {
		String baseURL = StaticPropertiesStorage.getInstance().getProperties().getProperty(ResourceReader.BASE_URL);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				urlLabel.setText("<html><p style=\"font-family:"+font.getFamily()+";font-size:10px\", text-align: center>"
						+ "Не удалось скачать обновление клиента. <br>Попробуйте повторить позже или скачайте актуальную версию приложения по ссылке <a href=\"" + baseURL + "/futuron/client\">" + baseURL + "/futuron/client</a></p></html>");
			}
		});
	}

	/**
	 * The button row is rebuilt from scratch in a fixed order: download, then repeat, then exit.
	 */
	public void updateButtons(final boolean showExitButton, final boolean showDownloadButton, final boolean showRepeatButton) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				buttonsPanel.removeAll();
				if (showDownloadButton) {
					createDownloadButton("Скачать");
				}
				if (showRepeatButton) {
					createDownloadButton("Повторить");
				}
				if (showExitButton) {
					createExitButton();
				}
				buttonsPanel.revalidate(); // force re-layout
				// Repainting is needed so that buttons removed by removeAll no longer show.
				buttonsPanel.repaint();
			}
		});

	}

	public static void main(String[] args) {
	}

}
