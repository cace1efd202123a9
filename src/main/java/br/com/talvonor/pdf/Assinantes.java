/*
 * Turns the signature field names of a PDF into a JSON array of objects with keys nome and cpf:
 * nome is the text before the first line break or pipe, and cpf is the text after it.
 */
package br.com.talvonor.pdf;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Assinantes {

    public String ListaAssinaturas(String src) throws Exception {
        String nome = "";
        PdfReader reader = new PdfReader(src);
        reader = new PdfReader(reader);
        AcroFields af = reader.getAcroFields();

        ArrayList<String> names = af.getSignatureNames();

        JSONArray Array = new JSONArray();

        for (String name : names) {
            // Field names made by Funcoes.GetNome hold the name and the number separated by a
            // newline. A name with neither a newline nor a pipe gives an empty cpf.
            nome = name.replaceAll("\n", "|");
            String[] lista = nome.split("\\|");
            JSONObject objJSON = new JSONObject();
            objJSON.putOnce("nome",lista[0]);
            objJSON.putOnce("cpf",lista.length > 1 ? lista[1] : "");
            Array.put(objJSON);
        }
        return Array.toString();
    }

    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[0xFFFF];

            for (int len; (len = is.read(buffer)) != -1;) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return os.toByteArray();
        }
    }
}
