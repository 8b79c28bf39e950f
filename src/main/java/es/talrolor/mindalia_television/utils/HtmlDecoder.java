package es.talrolor.mindalia_television.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodifica las entidades HTML que YouTube pone en títulos y descripciones
 * (&amp; &#39; &quot; &lt; &gt; &apos; y numéricas &#NN; / &#xNN;). El resto del texto,
 * saltos de línea incluidos, queda igual; una entidad desconocida se deja tal cual.
 */
public class HtmlDecoder {

    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|quot|lt|gt|apos);");

    public static String decode(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String decoded;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                decoded = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                decoded = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } else if (e.equals("amp")) {
                decoded = "&";
            } else if (e.equals("quot")) {
                decoded = "\"";
            } else if (e.equals("lt")) {
                decoded = "<";
            } else if (e.equals("gt")) {
                decoded = ">";
            } else {
                decoded = "'";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(out);
        return out.toString();
    }
}
