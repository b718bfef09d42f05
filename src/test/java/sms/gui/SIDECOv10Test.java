package sms.gui;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * La ventana de ingreso, abierta desde la raíz del repositorio (el home) y cerrada al revisarla.
 */
public class SIDECOv10Test {

	@Test(timeout = 30000)
	public void ocultaLaClaveYLaClaveDelProxy() throws Exception {
		// The window is built on this thread, so its Display is found by this thread.
		final Thread ventana = Thread.currentThread();
		// -1 means the check never ran.
		final int[] claves = { -1 };
		final Runnable revisa = new Runnable() { public void run() {
			Shell shell = Display.getCurrent().getShells()[0];
			claves[0] = 0;
			for (Control c : shell.getChildren())
				if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0) claves[0]++;
			// Closing the shell ends the window's event loop so the constructor returns.
			shell.close();
		}};
		new Thread() { public void run() {
			// el Display se ve en findDisplay antes de terminar de iniciarse: se reintenta hasta que acepta la tarea
			while (true) {
				Display display = Display.findDisplay(ventana);
				try {
					// asyncExec runs revisa inside the window's own event loop.
					if (display != null) { display.asyncExec(revisa); return; }
				} catch (RuntimeException iniciando) { }
				Thread.yield();
			}
		}}.start();
		new SIDECOv10();
		// Exactly two password fields: the key and the proxy key.
		assertEquals(2, claves[0]);
	}
}
