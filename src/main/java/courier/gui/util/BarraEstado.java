package courier.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Barra de progreso de una ventana; su rango va de 0 a 3000.
 */
public class BarraEstado {

	private ProgressBar pb;

	/**
	 * @param porcentaje parte del ancho del padre que ocupa la barra
	 */
	public BarraEstado(Composite parent, int porcentaje) {
		pb = new ProgressBar(parent, SWT.SMOOTH);
		pb.setMaximum(3000);
		// Width is fixed at construction and truncated: a 400 px client area at 50% gives 200, so
		// the bar is 180 wide.
		int ancho = parent.getClientArea().width * porcentaje / 100;
		pb.setBounds(10, 10, ancho - 20, 20);
	}

	public ProgressBar getPb() { return pb; }
}
