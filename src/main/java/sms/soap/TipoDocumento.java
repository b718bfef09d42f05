/*
 * Reads one document-type entry from a configuration item, taking its code, version, description,
 * active flag, five authorised-role containers and the names of any extra attributes once, at
 * construction. When built with a Config, it can also hand out sequential numbers per server and
 * type code, kept in a serialized Hashtable in the home directory.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TipoDocumento {
	
	private Config conf;
	private String codigo;
	private String version;
	private String descripcion;
	private boolean activo;
	private AttrContainer digitadores;
	private AttrContainer modificadores;
	private AttrContainer aclaradores;
	private AttrContainer anuladores;
	private AttrContainer visadores;
	private ContainerItem item;
	/**
	 * Stays null when the item has no atributos-extra container; otherwise it holds each
	 * nombre-atributo value in container order.
	 */
	private Vector atributosExtra = null;

	/**
	 * Leaves conf null, so getNombreServidor and siguienteNumero work only on instances built with
	 * the other constructor.
	 */
	public TipoDocumento(ContainerItem item) {
		super();
		this.item = item;
		codigo = item.getAttribute("codigo");
		version = item.getAttribute("version");
		descripcion = item.getAttribute("descripcion");
		// The activo attribute must be present, and only the exact value si counts as active.
		activo = item.getAttribute("activo").equals("si");

		digitadores = item.getContainer("digitadores-autorizados");
		modificadores = item.getContainer("modificadores-autorizados");
		aclaradores = item.getContainer("aclaradores-autorizados");
		anuladores = item.getContainer("anuladores-autorizados");
		visadores = item.getContainer("visadores-autorizados");
		AttrContainer cntExtras = item.getContainer("atributos-extra");
		if(cntExtras != null){
			atributosExtra = new Vector();
			for(int i =0 ; i < cntExtras.size();i++){
				atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo"));
			}
		}
	}
	
	/**
	 * Same parsing as the one-argument constructor, plus the Config that supplies the server name
	 * and the home directory.
	 */
	public TipoDocumento(Config conf,ContainerItem item) {
		super();
		this.conf = conf;
		this.item = item;
		codigo = item.getAttribute("codigo");
		version = item.getAttribute("version");
		descripcion = item.getAttribute("descripcion");
		activo = item.getAttribute("activo").equals("si");

		digitadores = item.getContainer("digitadores-autorizados");
		modificadores = item.getContainer("modificadores-autorizados");
		aclaradores = item.getContainer("aclaradores-autorizados");
		anuladores = item.getContainer("anuladores-autorizados");
		visadores = item.getContainer("visadores-autorizados");
		AttrContainer cntExtras = item.getContainer("atributos-extra");
		if(cntExtras != null){
			atributosExtra = new Vector();
			for(int i =0 ; i < cntExtras.size();i++){
				atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo"));
			}
		}
	}
	
	public String getCodigo () {
		return codigo;
	}
	
	public String getVersion () {
		return version;
	}

	public String getNombreServidor () {
		return conf.getNombreServidor();
	}
	
	
	/**
	 * Calcula el siguiente número para este tipo de documento y servidor,
	 * guardado serializado en servidor-numeros.xml.
	 * @param actualiza si es true, el nuevo número se graba en el archivo
	 * @return
	 */
	public long siguienteNumero (boolean actualiza) throws Exception {
		// el archivo es uno para todos los TipoDocumento: se lee y graba de a una llamada
		synchronized (TipoDocumento.class) {
			String nombreArchivo = conf.getHome()+"/servidor-numeros.xml";		
			File f = new File (nombreArchivo);
			Hashtable numeros;
			if (f.exists()) {
				// Despite the .xml name, the file holds a Java-serialized Hashtable, not XML text.
				FileInputStream istream = new FileInputStream (f);		 
				ObjectInputStream p = new ObjectInputStream(istream);
				numeros = (Hashtable) p.readObject();
				istream.close();
			} else {
				numeros = new Hashtable();
			}
		
			// Keyed by server name and type code, for example srv-FAC. A missing key yields 1, and
			// otherwise the stored value plus one, so a stored 41 gives 42.
			Long n = (Long) numeros.get(conf.getNombreServidor()+"-"+codigo);
			if (n == null) {
				n = new Long (1);
			} else {
				numeros.remove(conf.getNombreServidor()+"-"+codigo);
				n = new Long (n.longValue()+1);
			}
		
			// With actualiza false, the number is only previewed and the file is left untouched,
			// so the same number comes back on the next call.
			if (actualiza) {
				numeros.put(conf.getNombreServidor()+"-"+codigo,n);
				// Rewrites the whole table, including every other server and type key read
				// earlier.
				FileOutputStream ostream = new FileOutputStream (f);
				ObjectOutputStream po = new ObjectOutputStream(ostream);
				po.writeObject(numeros);
				po.flush();
				ostream.close();
			}
		
			return n.longValue();		
		}
	}
	
	/**
	 * Default form, which also stores the new number.
	 */
	public long siguienteNumero () throws Exception {
		return siguienteNumero(true);
	}

	public Vector getAtributosExtra () {
		return atributosExtra;
	}
}
