/*
 * Runs Start with the command-line arguments, then opens a small SWT window whose two buttons call
 * procesaEntrada and procesaPendientes on that same Start instance. Both listeners share it, so
 * the state main leaves in it is what each click uses. The title carries the version text from
 * VersionAction, and the event loop runs until the shell is disposed.
 */
package courier.gui.principal;

import courier.gui.principal.action.VersionAction;
import courier.gui.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.Start;

/**
 * Ventana principal: envía los documentos de la carpeta de mensajes y procesa los pendientes.
 */
public class Principal {

	/**
	 * Static, so one value holds for the whole JVM; it starts as "aereo" and changes only through
	 * the setter.
	 */
	private static String viaTransporte = "aereo";

	public static void setViaTransporte(String via) { viaTransporte = via; }
	public static String getViaTransporte() { return viaTransporte; }

	/**
	 * @param args [-p] directorio_home, como en Start
	 */
	public static void main(String[] args) throws Exception {
		final Start start = new Start();
		// Start.main is called on this instance with the same arguments, as ProcesaTest does
		// before calling procesaEntrada.
		start.main(args);

		Display display = Display.getDefault();
		final Shell shell = new Shell(display, SWT.CLOSE | SWT.MIN);
		shell.setSize(370, 150);
		shell.setText(new StringBuffer("::: SIDECO ").append(VersionAction.getTpVersion()).append(":::").toString());
		// Relative path, resolved against the working directory, the same directory Util.getPATH
		// treats as home.
		shell.setImage(new Image(display, "src/img/logo_ventana_smdt_16px.gif"));
		// Centering reads shell.getBounds, so it must follow setSize.
		Util.centraVentana(shell);

		Button enviar = new Button(shell, SWT.PUSH | SWT.CENTER);
		enviar.setText("Enviar documentos");
		enviar.setBounds(20, 40, 150, 30);
		enviar.addListener(SWT.Selection, new Listener() { public void handleEvent(Event event) {
			int enviados = 0;
			try {
				// procesaEntrada returns 1 when the folder was sent and 0 otherwise, e.g. with a
				// wrong password; an exception leaves enviados at 0, so the user sees the "not
				// sent" message.
				enviados = start.procesaEntrada(shell);
			} catch (Exception e) { e.printStackTrace(); }
			MessageBox msg = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.YES);
			msg.setText("SIDECO");
			msg.setMessage(enviados == 1 ? "Se enviaron los documentos" : "No se enviaron documentos");
			msg.open();
		}});

		Button pendientes = new Button(shell, SWT.PUSH | SWT.CENTER);
		pendientes.setText("Procesar pendientes");
		pendientes.setBounds(190, 40, 150, 30);
		pendientes.addListener(SWT.Selection, new Listener() { public void handleEvent(Event event) {
			try {
				// Unlike the send button, failures here also reach the user, in an error box with
				// the exception message.
				start.procesaPendientes();
			} catch (Exception e) {
				e.printStackTrace();
				MessageBox msg = new MessageBox(shell, SWT.ICON_ERROR | SWT.YES);
				msg.setText("SIDECO");
				msg.setMessage("Error procesando pendientes: " + e.getMessage());
				msg.open();
			}
		}});

		shell.open();
		while (!shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();
	}
}
