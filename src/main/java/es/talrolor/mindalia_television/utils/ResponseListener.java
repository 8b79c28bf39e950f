package es.talrolor.mindalia_television.utils;

/*
 * Para esperar el resultado del servidor se necesita una interfaz a
 * implementar por las clases con un método que se lanza cuando se concluye la
 * respuesta del servidor.
 */
public interface ResponseListener {
    /**
     * Receives the server's raw reply text. Implementers compare it with exact strings.
     */
    void onResponse(String result);
}
