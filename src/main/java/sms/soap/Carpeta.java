package sms.soap;

import java.util.Vector;

/**
 * Esta clase representa una carpeta contenedora de objetos similares
 * Para definir los iconos de la carpeta (por omisión, a menos que se diga lo contrario
 * se retornan siempre null, haciendo que sean mostrados los íconos de carpeta por omisión
 * 
 */
public abstract class Carpeta {
  
  private String nombre;

  /**
   * Crea una nueva instancia de Carpeta
   * 
   * @param nombre El nombre de la Carpeta
   */  
  public Carpeta(String nombre) {
    this.nombre = nombre;
  }
  
  /**
   * Retorna el nombre de la Carpeta
   * @return
   */  
  public String getNombre(){
    return(nombre);
  }
  
  /**
   * Retorna un vector con las Carpetas que contiene esta Carpeta o null si esta Carpeta no contiene otras Carpetas
   * @return
   */  
  public Vector getCarpetasHijas(){
    // Returns null rather than an empty Vector, so callers must check tieneHijas first.
    return(null);
  }
  
  /**
   * Indica si esta Carpeta contiene otras carpetas
   * @return
   */  
  public boolean tieneHijas(){
    return(false);
  }

  /**
   * Retorna la representación en String de esta Carpeta
   * @return
   */  
  public String toString(){
    return(nombre);
  }

  /**
   * Retorna el nombre del ícono que representa esta carpeta en forma gráfica
   * En el caso genérico se retorna NULL. En este caso, se usa los iconos 
   * de carpeta por omisión (open-close)
   * @param abierta
   * @param seleccionada
   * @return
   */  
  public String getImagen(boolean abierta, boolean seleccionada){
    return(null);
  }

  /**
   * Retorna el nombre de la imagen que se mostrará en caso de ser seleccionada esta carpeta
   * @return
   */  
  public String getImagenGrande(){
    return(null);
  }
  
  /**
   * Retorna una descripción de lo que es esta Carpeta
   * @return
   */  
  public String getDescripcion(){
    return(null);
  }

  /**
   * Retorna un texto con ayuda para la Carpeta
   * @return
   */  
  public String getAyuda(){
    return(null);
  }

  /**
   * Retorna el número de elementos que contiene la carpeta
   * @return
   */  
  public long getNumeroElementos(){
    // A subclass that overrides tieneHijas to return true must also override getCarpetasHijas to
    // return a non-null Vector.
    if(tieneHijas())
      return(getCarpetasHijas().size());
    else
      return(0);
  }

  /**
   * Indica si la Carpeta y el objeto son iguales
   * Para que sean iguales, deben ser del mismo tipo, tener el mismo nombre y el mismo título
   * @param obj
   * @return
   */  
  public boolean equals(Object obj){
    if(obj==null)
      return(false);
    // The runtime class names are compared, so an instance of a subclass never equals an instance
    // of its parent class.
    if(!(getClass().getName().equals(obj.getClass().getName())))
      return(false);
    // nombre and getTitulo() must be non-null here, otherwise this throws NullPointerException.
    if(!(nombre.equals(((Carpeta)obj).getNombre())))
      return(false);
    if(!(getTitulo().equals(((Carpeta)obj).getTitulo())))
      return(false);
    return(true);
  }
  
  /**
   * Retorna el título de la Carpeta
   * @return
   */  
  public String getTitulo(){
    // The title defaults to the name, so unless this is overridden, equals compares the name
    // twice.
    return(getNombre());
  }
  
  /**
   * Retorna las opciones habilitadas para la Carpeta
   * @return
   */  
  public Vector getOpcionesHabilitadas(){
    return(null);
  }
  
}
