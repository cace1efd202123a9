/*
 * Opens a PKCS12 certificate file with the given password and reads the holder's name from the
 * first alias's subject DN by string offsets. GetNome also reads the identity number and formats
 * it. Any load, validity or mask failure caught here gives an empty string.
 */
package br.com.talvonor.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Enumeration;

import javax.swing.text.MaskFormatter;

public class Funcoes {

    public String GetNome(String cer, String sen) throws Exception {
        String Retorno = "", Nome = "", CPF = "";
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream arquivo = new FileInputStream(cer)) {
                keystore.load(arquivo, sen.toCharArray());
            }
            Enumeration<String> eAliases = keystore.aliases();
            while (eAliases.hasMoreElements()) {
                String alias = eAliases.nextElement();
                Certificate certificado = keystore.getCertificate(alias);
                X509Certificate cert = (X509Certificate) certificado;
                // Checks each certificate at its own expiry instant. A certificate not valid then
                // throws a CertificateException subtype, which is caught below and gives an empty
                // result.
                cert.checkValidity(cert.getNotAfter());
                if (Retorno.isEmpty()) {
                    Retorno = cert.getSubjectDN().getName();
                }
            }
            // The offsets expect a DN such as CN=NOME:12345678901, OU=... Dropping two characters
            // gives =NOME:12345678901, ... so CPF becomes NOME:12345678901 and Nome becomes NOME.
            // The colon at index 7 of Retorno is at index 4 of CPF, so substring(5) leaves
            // 12345678901.
            Nome = Retorno.substring(2);
            CPF = Nome.substring(1, Nome.indexOf(","));

            Nome = Nome.substring(0, Nome.indexOf(","));
            Nome = Nome.substring(1, Nome.indexOf(":"));

            CPF = CPF.substring(Retorno.indexOf(":") - 2);

            MaskFormatter mask = new MaskFormatter("###.###.###-##");
            // Eleven digits get the CPF mask and any other length gets the 14-digit mask. With
            // literals excluded, the value must be raw digits, and a mismatch throws
            // ParseException, which is caught and gives an empty result.
            if (CPF.length() == 11) {
                mask = new MaskFormatter("###.###.###-##");
            } else {
                mask = new MaskFormatter("##.###.###/####-##");
            }
            mask.setValueContainsLiteralCharacters(false);
            CPF = mask.valueToString(CPF);
            Retorno = Nome + "\n" + CPF;
        } catch (KeyStoreException | java.io.IOException | NoSuchAlgorithmException | CertificateException | ParseException ex) {
            Retorno = "";
        }
        return Retorno;
    }

    public String ObterNome(String cer, String sen) throws Exception {
        String Retorno = "";
        String Nome = "";
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream arquivo = new FileInputStream(cer)) {
                keystore.load(arquivo, sen.toCharArray());
            }
            Enumeration<String> eAliases = keystore.aliases();
            while (eAliases.hasMoreElements()) {
                String alias = eAliases.nextElement();
                Certificate certificado = keystore.getCertificate(alias);
                X509Certificate cert = (X509Certificate) certificado;
                cert.checkValidity(cert.getNotAfter());
                if (Retorno.isEmpty()) {
                    Retorno = cert.getSubjectDN().getName();
                }
            }
            Nome = Retorno.substring(2);

            // A DN without a comma or colon makes substring throw StringIndexOutOfBoundsException,
            // which this catch does not cover.
            Nome = Nome.substring(0, Nome.indexOf(","));
            Nome = Nome.substring(1, Nome.indexOf(":"));

            Retorno = Nome;
        } catch (KeyStoreException | java.io.IOException | NoSuchAlgorithmException | CertificateException ex) {
            Retorno = "";
        }
        return Retorno;
    }
}
