/*
 * Builds a fixed-layout SWT login window for SIDECO and, after a valid login, hands control to
 * Principal. The constructor calls initGUI, which creates the Display and Shell, fills the fields
 * from a Config read from Util.getPATH(), and runs the event loop until the shell is disposed.
 * Iniciar runs inicio, which saves the typed credentials and proxy data through Config and asks
 * Start to validate the user with the home path. On success it closes this window and starts
 * Principal with the same arguments.
 */
package sms.gui;

import courier.gui.principal.Principal;
import courier.gui.principal.action.VersionAction;
import courier.gui.util.Campo;
import courier.gui.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.Config;
import sms.soap.Start;

public class SIDECOv10 {
	private Button inicio;
	private Button salir;
	/**
	 * usuario, server and the proxy host, port and user fields are prefilled from config, while
	 * pass and proxy_pass start empty.
	 */
	private Campo usuario, pass, server, proxy_http, proxy_port, proxy_user, proxy_pass, home;
	private Display display;
	private Shell shell;
	/**
	 * Read once in initGUI; inicio reuses it to write privados.xml and datos-servidor.xml.
	 */
	private Config config;
	/**
	 * Only the first two slots are created, Aérea and Terrestre, and inicio reads just those two.
	 */
	private Button[] radios = new Button[3];
	
	/**
	 * Constructor, crea la aplicación
	 */
	public SIDECOv10() { this.initGUI(); }

	/**
	 * Construye la Interfaz Gráfica
	 */
	private void initGUI() {
		// Any exception while building or running the window is only printed, and nothing is shown
		// to the user.
		try {
			display = new Display();
			shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
			shell.setSize(370, 400);
			shell.setText(new StringBuffer("::: SIDECO ").append(VersionAction.getTpVersion()).append(":::").toString());
			shell.setImage(new Image(display, "src/img/logo_ventana_smdt_16px.gif"));
			
			Util.centraVentana(shell);
			
			Composite logo = new Composite(shell, SWT.NONE);
			logo.setSize(370, 51);
			logo.setLocation(0, 0);
			logo.setBackgroundImage(new Image(shell.getDisplay(), "src/img/logo_init_sideco.jpg"));
			
			usuario = new Campo(shell);
			usuario.setPropiedades(30, 70, 90, 210);
			usuario.setEtiqueta("Usuario:");
			usuario.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));
			// Config is read here, between widgets, so a missing home directory or conf file skips
			// the rest of the layout through the outer catch.
			config = new Config(Util.getPATH());
			// The login field stays empty when the stored login is the literal USUARIO.
			if(!config.getUsuario().equals("USUARIO")) {
				usuario.setText(config.getUsuario());
			}
			
			pass = new Campo(shell, SWT.BORDER | SWT.PASSWORD, false);
			pass.setPropiedades(30, 95, 90, 210);
			pass.setEtiqueta("Clave:");
			pass.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));
			pass.setText("");
			
			server = new Campo(shell);
			server.setPropiedades(30, 120, 90, 210);
			server.setEtiqueta("Servidor:");
			server.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));
			// The user cannot edit the server; its text comes from datos-servidor.xml, and inicio
			// stops when it is empty.
			server.setEditable(false);
				
			if(!config.getServer().equals("")) {
				server.setText(config.getServer());
			}
			
			Label tpConMsg = new Label(shell, SWT.NONE);
			tpConMsg.setBounds(120, 145, 130, 15);
			tpConMsg.setForeground(new Color(shell.getDisplay(), 0, 0, 190));
			if(config.getProtocolo().toUpperCase().equals("HTTPS")) {
				tpConMsg.setText("(Conexión segura HTTPS)");
			} else {
				tpConMsg.setText("(Conexión HTTP)");
			}
			
			proxy_http = new Campo(shell);
			proxy_http.setPropiedades(30, 170, 90, 210);
			proxy_http.setEtiqueta("Proxy Servidor:");
			if(!config.getHostProxy().equals("")) proxy_http.setText(config.getHostProxy());
			
			proxy_port = new Campo(shell);
			proxy_port.setPropiedades(30, 195, 90, 210);
			proxy_port.setEtiqueta("Proxy Puerto:");
			if(!config.getPortProxy().equals("")) proxy_port.setText(config.getPortProxy());
			
			proxy_user = new Campo(shell);
			proxy_user.setPropiedades(30, 220, 90, 210);
			proxy_user.setEtiqueta("Proxy Usuario:");
			if(!config.getUsuarioProxy().equals("")) proxy_user.setText(config.getUsuarioProxy());
			
			proxy_pass = new Campo(shell, SWT.BORDER | SWT.PASSWORD, false);
			proxy_pass.setPropiedades(30, 245, 90, 210);
			proxy_pass.setEtiqueta("Proxy Clave:");
			proxy_pass.setText("");
			
			home = new Campo(shell);
			// Placed at y=500, below the 400-pixel-high shell, so it is off screen; its text, the
			// home path, is what inicio passes to Start and Principal.
			home.setPropiedades(10, 500, 90, 250);
			home.setEtiqueta("Home:");
			home.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));
			home.setText(Util.getPATH());
			
			Group comp = new Group(shell, SWT.NONE);
			comp.setBounds(new Rectangle(5, 278, 145, 70 ));
			comp.setText("Vía Transporte");
			
			radios[0] = new Button(comp, SWT.RADIO);
			radios[0].setText("Aérea");
			radios[0].setBounds(10, 20, 130, 20);
			
			radios[1] = new Button(comp, SWT.RADIO);
			radios[1].setText("Terrestre");
			radios[1].setBounds(10, 40, 130, 20);
			
			// Aérea starts selected, so viaTransp is aereo unless the user picks Terrestre.
			radios[0].setSelection(true);
			
			inicio = new Button(shell, SWT.PUSH | SWT.CENTER);
			inicio.setText("Iniciar");
			inicio.setFont(new Font(display, "Tahoma", 8, SWT.BOLD));
			inicio.setSize(120, 25);
			inicio.setLocation(195, 300);
			// Any exception from inicio, including a failed Config write, is reported in an error
			// box with its message.
			inicio.addListener(SWT.Selection, new Listener() { public void handleEvent(Event event) {
				try { inicio(); } catch (Exception e) {
					e.printStackTrace();
					MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.YES);
					error.setText("SIDECO");
					error.setMessage("Error: " + e.getMessage());
					error.open();
				}
			}});
			inicio.forceFocus();

			salir = new Button(shell, SWT.PUSH | SWT.CENTER);
			salir.setText("Salir");
			salir.setSize(40, 25);
			salir.setLocation(320, 339);
			salir.addListener(SWT.Selection, new Listener() { public void handleEvent(Event event) { salir();}});
			
			// The loop below blocks the constructor until the shell is disposed by Salir, the
			// close box or a successful login.
			shell.open();
			
			while(!shell.isDisposed()) if(!display.readAndDispatch()) display.sleep();

			display.dispose();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Checks the form in a fixed order and stops at the first missing value with a warning: user
	 * and password, then server, then proxy port when a proxy host is given. Credentials are
	 * written to privados.xml before the server is checked, so they are saved even when the server
	 * check then fails.
	 */
	private void inicio() throws Exception {
		String []args = new String[3];
		String viaTransp = "";
		String init = "ok";
		boolean useProxy = false;
		
		if(radios[0].getSelection()) viaTransp = "aereo";
		else if (radios[1].getSelection()) viaTransp = "terrestre";
		
		if(!usuario.getText().equals("")) {
			if(!pass.getText().equals("")) {
				config.creaPrivados(usuario.getText(), pass.getText());
			} else {
				MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
				msnBox.setText("SIDECO");
				msnBox.setMessage("Debe ingresar Usuario y Password");
				msnBox.open();
				return ;
			}	
		} else {
			MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
			msnBox.setText("SIDECO");
			msnBox.setMessage("Debe ingresar Usuario y Password");
			msnBox.open();
			return;
		}
		
		if(!server.getText().equals("")) {
			// An empty proxy host, or <DEFAULT> in any case, means no proxy, and all four proxy
			// attributes are saved as empty strings.
			if(proxy_http.getText().equals("") || proxy_http.getText().toUpperCase().equals("<DEFAULT>")) {
				config.creaDatosServidor("", "","","");
			} else {
				if(proxy_port.getText().equals("") || proxy_port.getText().toUpperCase().equals("<DEFAULT>")) {
					MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
					msg.setText("SIDECO");
					msg.setMessage("Debe ingresar Proxy Puerto");
					msg.open();	
					// A proxy host without a port blocks the launch through init, but inicio does
					// not return here, and nothing is written to datos-servidor.xml.
					init = "none";
				} else {
					useProxy = true;
				
					String p_user = "";
					String p_pass = "";
					
					if(!proxy_user.getText().equals("") && !proxy_user.getText().toUpperCase().equals("<DEFAULT>")) {
						p_user = proxy_user.getText();
					}
					if(!proxy_pass.getText().equals("") && !proxy_pass.getText().toUpperCase().equals("<DEFAULT>")) {
						p_pass = proxy_pass.getText();
					}
					config.creaDatosServidor(proxy_port.getText(), proxy_http.getText(), p_user, p_pass);
					
				}
			}					
		} else {
			MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
			msnBox.setText("SIDECO");
			msnBox.setMessage("Debe ingresar Servidor");
			msnBox.open();
			return ;
		}

		// With a proxy, args is {"-p", home, null}; without one it is {home, null, null}, and the
		// third slot is never set.
		if(init.equals("ok")) {
			if(useProxy) {
				args[0] = "-p";
				args[1] = home.getText();
			} else {
				args[0] = home.getText();
			}
		
			// Start validates the user from args. isUserValido then gives 1 for a valid user, 0
			// for bad credentials, 2 for no server response and 3 for an account that is not
			// current, as the messages below show, and other values show nothing.
			Start start = new Start();
			start.main(args);

			int valida = start.isUserValido();
			
			if (valida == 1) {
				// The issuer config and the version check run while this shell still exists as
				// their parent. The transport is then passed to Principal before this window
				// closes and Principal starts.
				Util.creaEmisorConf(start.getDatosEmisor());
				Util.verificaVersionSistema(shell, Integer.parseInt(VersionAction.getNivel()), Integer.parseInt(VersionAction.getMod()), Integer.parseInt(VersionAction.getCorr()),
						start.getDatosSoftware("SIDECO", VersionAction.getEstado()), VersionAction.getEstado());
				Principal.setViaTransporte(viaTransp);
				shell.close();
				Principal.main(args);
				display.close();
				display.dispose();
			} else if (valida == 0) {
				MessageBox userValid = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
				userValid.setText("SIDECO");
				userValid.setMessage("Debe ingresar un Usuario y Password válido");
				userValid.open();
			} else if (valida == 2) {
				MessageBox noConexion = new MessageBox(shell, SWT.ICON_ERROR | SWT.YES);
				noConexion.setText("SIDECO");
				noConexion.setMessage("Error en respuesta del Servidor. Posiblemente usted no tiene servicio de red en este momento. Inténtelo más tarde");
				noConexion.open();
			}  else if (valida == 3) {
				MessageBox noConexion = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
				noConexion.setText("SIDECO");
				noConexion.setMessage("Cuenta No Vigente. Diríjase al Departamento de Agentes Especiales, Subdirección de Fiscalización del Servicio Nacional de Aduanas para regularizar su situación");
				noConexion.open();
			} 
		}
	}
	
	/**
	 * Closing the shell ends the event loop in initGUI, which then disposes the display.
	 */
	private void salir() { shell.close(); display.close(); }
	
	/**
	 * The constructor runs the whole UI, so main returns only after the window closes.
	 */
	public static void main(String[] args) { new SIDECOv10(); }
}
