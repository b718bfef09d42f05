/*
 * Builds the temporary home the soap tests run on and writes their documents. crea writes the
 * server and private configuration files, points Start.sms_home at the new directory and builds a
 * Config once so its statics hold this home's values. documento stores a file in a CarpetaDoc
 * folder and wraps it in a Documento; escribe creates parent directories and writes UTF-8 text.
 */
package sms.soap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Un home temporal con conf/datos-servidor.xml y conf/privados.xml, fijado como Start.sms_home.
 * Crearlo también lee esa configuración en los campos estáticos de Config (usuario, clave, url).
 */
class HomePrueba {

	static String crea(int puerto, String login, String clave) throws Exception {
		File home = Files.createTempDirectory("sideco").toFile();
		// Declares one server, ADUANA, at localhost:puerto over http, with empty proxy fields;
		// GUIA 1.0 has no extra attributes while MANIF 2.0 lists vuelo and guias.
		escribe(new File(home, "conf/datos-servidor.xml"),
			"<datos-servidor version=\"1.0\" proxy-host=\"\" proxy-port=\"\" proxy-user-name=\"\" proxy-password=\"\">"
			+ "<conexiones-soap><conexion nombre=\"ADUANA\" servidor=\"localhost:" + puerto + "\" protocolo=\"http\"/></conexiones-soap>"
			+ "<tipos-documentos><tipo-documento codigo=\"GUIA\" version=\"1.0\" descripcion=\"Guia courier\" activo=\"si\"/>"
			+ "<tipo-documento codigo=\"MANIF\" version=\"2.0\" descripcion=\"Manifiesto\" activo=\"si\"><atributos-extra>"
			+ "<atributo nombre-atributo=\"vuelo\"/><atributo nombre-atributo=\"guias\"/></atributos-extra></tipo-documento>"
			+ "</tipos-documentos></datos-servidor>");
		escribe(new File(home, "conf/privados.xml"), "<privados version=\"1.0\" login=\"" + login + "\" clave=\"" + clave + "\"/>");
		// Each call repoints this static, so the latest crea wins for any code reading it.
		Start.sms_home = home.getPath();
		new Config(home.getPath());
		return home.getPath();
	}

	/** Un documento guardado en la carpeta home/carpeta */
	static Documento documento(String home, String carpeta, String nombre, String xml) throws Exception {
		// The folder is home/carpeta; escribe creates it if needed before Documento reads the
		// file.
		CarpetaDoc c = new CarpetaDoc(carpeta, home + "/" + carpeta);
		return new Documento(escribe(new File(c.getPath(), nombre), xml), c);
	}

	static File escribe(File archivo, String texto) throws Exception {
		archivo.getParentFile().mkdirs();
		// Creates the file or replaces its previous contents.
		Files.write(archivo.toPath(), texto.getBytes(StandardCharsets.UTF_8));
		return archivo;
	}
}
