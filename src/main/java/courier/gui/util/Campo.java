package courier.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Un campo de ingreso: una etiqueta y un texto en una misma fila.
 */
public class Campo {

	private Label etiqueta;
	private Text texto;

	public Campo(Composite parent) {
		// Default: bordered text, no upper-casing.
		this(parent, SWT.BORDER, false);
	}

	/**
	 * @param style estilo del texto
	 * @param mayusculas si es true, lo que se escribe se pasa a mayúsculas
	 */
	public Campo(Composite parent, int style, boolean mayusculas) {
		etiqueta = new Label(parent, SWT.NONE);
		texto = new Text(parent, style);
		if (mayusculas) {
			texto.addVerifyListener(new VerifyListener() {
				// The verify listener rewrites text before it reaches the control, so typed and
				// pasted text are both upper-cased.
				public void verifyText(VerifyEvent e) { e.text = e.text.toUpperCase(); }
			});
		}
	}

	public void setPropiedades(int x, int y, int anchoEtiqueta, int anchoTexto) {
		// The label sits 3 px lower and 2 px shorter than the text, which starts exactly where the
		// label ends.
		etiqueta.setBounds(x, y + 3, anchoEtiqueta, 20);
		texto.setBounds(x + anchoEtiqueta, y, anchoTexto, 22);
	}

	public void setEtiqueta(String etiqueta) { this.etiqueta.setText(etiqueta); }
	public Label getEtiqueta() { return etiqueta; }
	public void setText(String texto) { this.texto.setText(texto); }
	public String getText() { return texto.getText(); }
	public void setEditable(boolean editable) { texto.setEditable(editable); }
}
