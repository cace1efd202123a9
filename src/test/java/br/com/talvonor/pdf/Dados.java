/*
 * Builds test inputs on disk and returns their paths: multi-page PDFs written with iText, PKCS#12
 * certificates generated by running the JDK's keytool, and a small PNG used as the signature
 * stamp.
 */
package br.com.talvonor.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Entradas dos testes: PDFs feitos pelo iText, certificados feitos pelo keytool do JDK e uma imagem.
 */
class Dados {

    static final String SENHA = "123456";

    /** PDF com uma página por texto, cada página com o seu texto. */
    static String pdf(File pasta, String nome, String... textos) throws Exception {
        File arquivo = new File(pasta, nome);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(arquivo));
        document.open();
        for (String texto : textos) {
            // iText skips newPage on a page with nothing on it, so the first call adds no blank
            // page and each text lands on its own page.
            document.newPage();
            document.add(new Paragraph(texto));
        }
        document.close();
        return arquivo.getPath();
    }

    /** Certificado PKCS#12 com o assunto "CN=nome:numero, ...", senha SENHA. */
    static String certificado(File pasta, String nome, String numero) throws Exception {
        // The file name is the number, so two calls with the same number in one folder target the
        // same keystore file.
        File arquivo = new File(pasta, numero + ".p12");
        // Uses the keytool of the running JVM, so no PATH setup is needed; store and key share
        // SENHA, which is why callers pass one password twice.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "teste", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + nome + ":" + numero + ", OU=Teste, O=Talvonor, C=BR",
                "-storetype", "PKCS12", "-keystore", arquivo.getPath(),
                "-storepass", SENHA, "-keypass", SENHA).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool falhou");
        }
        return arquivo.getPath();
    }

    static String imagem(File pasta) throws Exception {
        File arquivo = new File(pasta, "carimbo.png");
        // A new 20x20 RGB image is all black, which is enough to serve as a stamp image.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", arquivo);
        return arquivo.getPath();
    }
}
