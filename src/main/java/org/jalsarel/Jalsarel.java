/*
 * Runs a small Swing window that polls a step-counter device once a second and shows its identity,
 * settings and step total as HTML. main calls launch, which schedules createAndShowGUI on the
 * event thread and then loops forever on the calling thread. The loop and the GUI share mContent,
 * mSendButton and mSendUrl: the loop writes the page text and the send address, and the button
 * listeners read them. The device is read once per connection; after that the loop idles until
 * isConnected reports false.
 */
package org.jalsarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Jalsarel {

	/**
	 * Shown in the window title and appended as the v parameter to both the update link and the
	 * transfer address.
	 */
	private static final String APP_VERSION = "2.3";
	/**
	 * Because this is empty, the plug-in prompt branch in launch runs on every failed connect.
	 */
	private static final String TEST_PREFIX = "";

	private static final Color BKG_ENABLED		= new Color(153, 205, 51);
	private static final Color BKG_DISABLED		= new Color(220, 220, 220);
	private static final Color COL_DISABLED		= new Color(90, 90, 90);

	/**
	 * 86,400,000 ms, used with integer division to turn a millisecond difference into whole days.
	 */
	private static final long DAY_IN_MILLIS	= (24*3600*1000);

	
	/**
	 * Stays null until createAndShowGUI runs on the event thread; the polling loop checks it, so
	 * no device work starts before the window exists.
	 */
	private JEditorPane mContent = null;
	private JButton mSendButton;
	private JButton mParamLinkButton;

	
	/**
	 * Null while no device data is shown, rebuilt from scratch on each successful read, and opened
	 * in the browser by the send button.
	 */
	private String mSendUrl = null;
	private String mParamLinkUrl = null;



	/**
	 * Builds the fixed-size frame with the banner at the top, a scrolling HTML pane in the middle
	 * and the two buttons below.
	 */
	private void createAndShowGUI() {

		JFrame lFrame = new JFrame("D-marche "+APP_VERSION);
		lFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		BufferedImage lIOImg = null;
		ImageIcon lImg = null;
		ImageIcon lLogo = null;
		// Header
		try {
			// If this read throws, the catch only prints the trace, so lImg and lLogo both stay
			// null: the banner has no image and the frame keeps its default icon.
			lIOImg = ImageIO.read(new File("resources/header.png"));
			lImg = new ImageIcon(lIOImg);
			lLogo = new ImageIcon("resources/logo.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		JLabel lBanner = new JLabel(lImg);


		// Info panel
		mContent = new JEditorPane();
		mContent.setContentType("text/html");
		mContent.setEditable(false);

	    Font font = new Font("SansSerif", Font.PLAIN, 12);
	    // Makes the HTML pane use the font set on the next line for text that sets no font of its
	    // own.
	    mContent.putClientProperty (JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
	   mContent.setFont(font);
	   mContent.setText("<html><center><strong>Loading...</strong></center></html>");

	   mContent.setOpaque(false);
	   mContent.setMargin(new Insets(50, 0, 0, 0));
	   
		mContent.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {

				// Reacts only to clicks, not to hover events, and skips links whose URL could not
				// be built.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()) && e.getURL() != null) {
					Desktop lDesktop = Desktop.getDesktop();
					try {
						lDesktop.browse(e.getURL().toURI()); 
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} 
			}
		}); 

		JScrollPane lScrollPane = new JScrollPane(mContent);
		lScrollPane.setBorder(BorderFactory.createEmptyBorder());
		  
		// Overrides the earlier setOpaque(false), so the pane ends up painting a white background.
		mContent.setOpaque(true);
		mContent.setBackground(Color.WHITE);

		// Buttons
		mSendButton = new JButton("<html>Transf&eacute;rer mes donn&eacute;es sur le site D-marche</html>");
		// Starts grey and disabled; the polling loop enables it only after the full send address
		// is built.
		mSendButton.setBackground(BKG_DISABLED);
		mSendButton.setEnabled(false);
		mSendButton.setFocusPainted(false);
		mSendButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		mSendButton.setPreferredSize(new Dimension(340, 30));
		mSendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The loop resets mSendUrl to null when no device is connected, so a click in that
				// state does nothing.
				if (mSendUrl != null) {
					Desktop lDesktop = Desktop.getDesktop();
					try {
						lDesktop.browse(new URI(mSendUrl)); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

		mParamLinkButton = new JButton("<html><font color='#777777'>> Notice de param&eacute;trage du podom&egrave;tre</font></html>");
		mParamLinkButton.setBackground(Color.WHITE);
		mParamLinkButton.setPreferredSize(new Dimension(300, 30));
		mParamLinkButton.setVisible(true);
		mParamLinkButton.setFocusPainted(false);
		mParamLinkButton.setBorder(BorderFactory.createEmptyBorder());
		mParamLinkButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		mParamLinkButton.setFont(mParamLinkButton.getFont().deriveFont(Font.PLAIN));
		// Set once here and never cleared, so the null check in the listener below always passes.
		mParamLinkUrl = "http://www.podometre-notice.example/wp-content/uploads/2014/04/Notice-5-Param%C3%A9trage-du-podom%C3%A8tre.pdf";
		mParamLinkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (mParamLinkUrl != null) {
					Desktop lDesktop = Desktop.getDesktop();
					try {
						lDesktop.browse(new URI(mParamLinkUrl)); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		

		JPanel lSuper = new JPanel();
		lSuper.setBackground(Color.WHITE);
		lSuper.setLayout(new BorderLayout());
		lSuper.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		lSuper.add(lBanner, BorderLayout.NORTH);
		lSuper.add(lScrollPane, BorderLayout.CENTER);

		JPanel lButtons = new JPanel();
		lButtons.setBackground(Color.WHITE);
		lButtons.setLayout(new BorderLayout());

			JPanel lWest = new JPanel();
			lWest.add(mParamLinkButton);
			lWest.setBackground(Color.WHITE);

			JPanel lCenter = new JPanel();
			lCenter.add(mSendButton);
			lCenter.setBackground(Color.WHITE);

			// The guide link sits at the left of the button row and the send button on its own row
			// beneath it.
			lButtons.add(lWest, BorderLayout.WEST);
			lButtons.add(lCenter, BorderLayout.SOUTH);

		lSuper.add(lButtons, BorderLayout.SOUTH);
		
		// Packing
		lFrame.setContentPane(lSuper);
		if (lLogo != null) {
			lFrame.setIconImage(lLogo.getImage());
		}
		lFrame.pack();
		// Replaces the size chosen by pack with a fixed 400 by 600 window.
		lFrame.setSize(400, 600);
		lFrame.setResizable(false);
		lFrame.setVisible(true);
	}

	
	/**
	 * Never returns: after scheduling the GUI it polls the device on the calling thread until the
	 * process exits.
	 */
	private void launch() {
	
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Gives disabled button text a darker grey than the look-and-feel default, so the disabled
		// send button stays readable.
		UIManager.put("Button.disabledText", COL_DISABLED); 
		UIManager.put("textInactiveText", COL_DISABLED); 

		// Create GUI
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
		
		Pedometer lPedometer = new Pedometer();

		String message = "";

		String lUrlLink = "<a href='http://www.podometre-notice.example/wp-content/uploads/2014/04/Notice-5-Param%C3%A9trage-du-podom%C3%A8tre.pdf' style='color: #777777; text-decoration: none'>";
		String lUrlLinkEmail = "<a href='mailto:contact@support.example'  style='color: #777777; text-decoration: none'>contact@support.example</a><br><a href='http://transfer.example/Home/Install?v=" + APP_VERSION +"'  style='color: #777777; text-decoration: none'>Mettre &agrave; jour l'application</a>";
		String lQuestionMsg = "" + lUrlLink + "voir la notice de param&eacute;trage.</a>";
		
		while (true) {
			try {
				// Reads only when not connected; after a successful read the loop skips this block
				// until the device reports disconnected.
				if (mContent != null && lPedometer.isConnected() == false) {
					// On success the device is queried in the order readId, initBeforeRead,
					// readPersonalDatas, readStepsDatas before any date, setting or step value is
					// read.
					if (lPedometer.connect()) {

						String lConnected = "<html><center><b>Podom&egrave;tre d&eacute;tect&eacute;</b><br>";
						// Shown once before readId and again after it with the id added, so the
						// user sees progress while the id is read.
						mContent.setText(lConnected + "<br>lecture des informations...<br><br><font size='3'>En cas de probl&egrave;me, contacter "+lUrlLinkEmail+"</font>" + "</center></html>");
						lConnected += "n&deg; " + lPedometer.readId()+"<br><br>";

						mContent.setText(lConnected + "<br>lecture des informations...<br><br><font size='3'>En cas de probl&egrave;me, contacter "+lUrlLinkEmail+"</font>" + "</center></html>");
						
						lPedometer.initBeforeRead();

						lPedometer.readPersonalDatas();
						lPedometer.readStepsDatas();

						String lDate = lPedometer.getStartDate();
						String lEndDate = lPedometer.getEndDate();

						// Builds a four-column table: end date and step length on one row, weight
						// and goal on the next, then a small note linking to the setup guide.
						String lDeviceAndCfgInfo = lConnected + "<table border=0 cellspacing=0 cellpadding=0 width=330><tr>";

						lDeviceAndCfgInfo += "<td colspan='4'>&nbsp;</td></tr><tr>";

						lDeviceAndCfgInfo += "<td>Date &nbsp;&nbsp;</td><td>";
						lDeviceAndCfgInfo += lEndDate;
						lDeviceAndCfgInfo += " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>";
						lDeviceAndCfgInfo +=  "|&nbsp;&nbsp; Taille du pas &nbsp;&nbsp;</td><td>";
						lDeviceAndCfgInfo += lPedometer.mStepLength + " cm &nbsp;&nbsp;&nbsp;";
						lDeviceAndCfgInfo += "</td></tr><tr><td>"; 
						lDeviceAndCfgInfo += "Poids &nbsp;&nbsp;</td><td>"; 
						lDeviceAndCfgInfo += lPedometer.mWeight + " kg ";
						lDeviceAndCfgInfo += "</td><td>"; 
						lDeviceAndCfgInfo += "|&nbsp;&nbsp; Objectif &nbsp;&nbsp;</td><td>"; 
						lDeviceAndCfgInfo += lPedometer.mGoal + " pas/j ";
						lDeviceAndCfgInfo += "</td></tr><tr>"; 

						lDeviceAndCfgInfo += "<td colspan='4' style='font-size: 8px'><br>"; 
						lDeviceAndCfgInfo += "Si ces valeurs ne sont pas correctes, ";
						lDeviceAndCfgInfo += "veuillez les modifier sur votre<br>podom&egrave;tre avant transfert : ";
						lDeviceAndCfgInfo += lQuestionMsg;

						lDeviceAndCfgInfo += "</td></tr></table>";
						lDeviceAndCfgInfo += "<br><br>";

						// Check date
						SimpleDateFormat lFormat = new SimpleDateFormat("dd/MM/yyyy");

						Date lDateNow = new Date();

						// Check device state et donner les instructions le cas échéant
						if (lDate.equals(Pedometer.INDISPONIBLE)) {
							lDeviceAndCfgInfo += "Le podom&egrave;tre vient d'&ecirc;tre initialis&eacute;.<br>";
							lDeviceAndCfgInfo += "Le d&eacute;compte des pas sera accessible d&egrave;s demain.<br><br>";
						} else {

							// The end date parses as local midnight; at 15:00 on that same day the
							// difference is 15 hours, giving 0 days and no warning, while a date
							// one day earlier gives 1 and the red warning. A date that cannot be
							// parsed throws into the catch below.
							long lDeltaJours = (lDateNow.getTime() - lFormat.parse(lEndDate).getTime()) / DAY_IN_MILLIS;

							if (lDeltaJours != 0) {
								lDeviceAndCfgInfo += "<font color='red'>La date du podom&egrave;tre semble incorrecte : " + lEndDate+"<br>"+lQuestionMsg+"</font><br>";
							} else if (((lPedometer.mWeight == 50) && (lPedometer.mStepLength == 50) && (lPedometer.mGoal == 5000))) {
								lDeviceAndCfgInfo += "<font color='red'>La podom&egrave;tre ne semble pas &ecirc;tre correctement param&eacute;tr&eacute;<br>"+lQuestionMsg+"</font><br>";
							}
						}

						// Transfert button and info
						mSendUrl = "http://transfer.example/Transferts/App/?d=";
						lDeviceAndCfgInfo += "<br>";
						lDeviceAndCfgInfo += lPedometer.getTotalSteps() + " pas enregistr&eacute;s depuis le " + lDate;
						String lPacket = lPedometer.getStepsDatasString();
						// Add device, data, configuration and app infos
						mSendUrl += lPacket;
						mSendUrl += "&id=" + lPedometer.readId();
						mSendUrl += "&v=" + APP_VERSION;
						mSendUrl += "&w=" + lPedometer.mWeight;
						mSendUrl += "&sl=" + lPedometer.mStepLength;
						mSendUrl += "&g=" + lPedometer.mGoal;


						// Enabled only once mSendUrl is complete, so a click always opens the
						// finished address.
						mSendButton.setEnabled(true);
						mSendButton.setBackground(BKG_ENABLED);
						
						
						mContent.setText(lDeviceAndCfgInfo+"</center></html>");

					}
					else if (TEST_PREFIX.isEmpty()) {
						mSendUrl = null;
						message = "<strong>Veuillez brancher votre podom&egrave;tre</strong>";
						message += "<br><br><font size='3'>En cas de probl&egrave;me, contacter "+lUrlLinkEmail+"</font>";
						// mContent is assigned before mSendButton in createAndShowGUI, so this
						// check covers a window that is still being built.
						if (mSendButton != null) {
							mContent.setText("<html><center>" + message + "</center></html>");
							mSendButton.setBackground(BKG_DISABLED);
							mSendButton.setText("<html>Transf&eacute;rer mes donn&eacute;es sur le site D-marche</html>");
							mSendButton.setEnabled(false);
						}
					}

				}
			} catch (Exception e) {

				// Any exception from the device calls or the date parse lands here; the message
				// text is shown as is, and the next pass tries again according to isConnected.
				String lTxt = "<html><center><b>Lecture des donn&eacute;es du podom&egrave;tre impossible.</b>";
				lTxt += "<br><br>Veuillez contacter "+lUrlLinkEmail;
				lTxt += "<br><br><font size='3'>Message d'erreur : <i>'" + e.getMessage() + "</i>'</font>";

				mContent.setText(lTxt+"</center></html>");
				e.printStackTrace();
			} 
			try {
				// One-second pause between polls, also taken after an error, so a failing device
				// is retried once per second.
				Thread.sleep(1 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static void main(String[] args) {
		Jalsarel lD = new Jalsarel();
		lD.launch();
	}
}
