/*
 * Tests the Recursos utilities on a generated three-page PDF and on a plain text file named .pdf,
 * with each test using its own temporary folder. Outputs are reopened with iText: PdfTextExtractor
 * checks page text, and the conteudo helper walks the content stream to record text chunks with
 * their starting x and any images. This shows where added text and QR codes landed. The error test
 * records that each Recursos method reports failure in its own returned format rather than by
 * throwing.
 */
package br.com.talvonor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecursosTest {

    /**
     * A fresh folder per test lets tresPaginas reuse the fixed name tres.pdf.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final Recursos recursos = new Recursos();

    private String tresPaginas() throws Exception {
        return Dados.pdf(pasta.getRoot(), "tres.pdf", "Pagina 1", "Pagina 2", "Pagina 3");
    }

    private String naoPdf() throws Exception {
        // Text content behind a .pdf name, so the library fails while parsing rather than on a
        // missing file.
        File arquivo = pasta.newFile("texto.pdf");
        try (FileWriter w = new FileWriter(arquivo)) {
            w.write("isto não é um PDF");
        }
        return arquivo.getPath();
    }

    private String texto(String pdf, int pagina) throws Exception {
        return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), pagina);
    }

    /** Texto e x inicial de cada trecho, e imagens, de uma página. */
    private String conteudo(String pdf, int pagina) throws Exception {
        final StringBuilder sb = new StringBuilder();
        new PdfReaderContentParser(new PdfReader(pdf)).processContent(pagina, new RenderListener() {
            public void beginTextBlock() {
            }

            public void endTextBlock() {
            }

            public void renderText(TextRenderInfo info) {
                // Each chunk becomes text@x; with x the baseline start truncated to int, for
                // example A@100;.
                sb.append(info.getText()).append('@').append((int) info.getBaseline().getStartPoint().get(0)).append(';');
            }

            public void renderImage(ImageRenderInfo info) {
                sb.append("imagem;");
            }
        });
        return sb.toString();
    }

    @Test
    public void addSenha() throws Exception {
        String novo = pasta.getRoot() + "/senha.pdf";
        // Success is reported as JSON whose status is "0"; entradasInvalidas expects "9" when the
        // source is missing.
        assertTrue(recursos.AddSenha(tresPaginas(), novo, "segredo").startsWith("{\"status\":\"0\""));
        try {
            new PdfReader(novo);
            fail("abriu sem senha");
        } catch (BadPasswordException e) {
        }
        PdfReader reader = new PdfReader(novo, "segredo".getBytes());
        assertEquals(3, reader.getNumberOfPages());
        // The permission bitmask must keep the printing bit set after encryption.
        assertTrue((reader.getPermissions() & PdfWriter.ALLOW_PRINTING) == PdfWriter.ALLOW_PRINTING);
    }

    @Test
    public void addTextoComNumeroDePagina() throws Exception {
        String src = tresPaginas(), todas = src + ".todas.pdf", segunda = src + ".2.pdf", vertical = src + ".90.pdf";
        // {pagina} and {total} are filled in per page and | splits lines; the last argument 0
        // stamps every page, so all three pages get "Página i de 3".
        assertEquals("Texto adicionado com sucesso!", recursos.AddTexto(src, todas, "Página {pagina} de {total}|fim", 50, 20, 10, 0, 2, 0));
        for (int i = 1; i <= 3; i++) {
            assertTrue(texto(todas, i).contains("Página " + i + " de 3"));
        }
        // With 2 as the last argument only the second page is stamped, which is why page 1 still
        // reads exactly "Pagina 1".
        recursos.AddTexto(src, segunda, "Página {pagina} de {total}", 50, 20, 10, 0, 3, 2);
        assertEquals("Pagina 1", texto(segunda, 1));
        assertTrue(texto(segunda, 2).contains("Página 2 de 3"));
        // A 90 graus as linhas seguem o eixo x, na ordem do texto.
        recursos.AddTexto(src, vertical, "A|B", 100, 20, 10, 90, 1, 1);
        assertTrue(conteudo(vertical, 1).endsWith("A@100;B@200;"));
    }

    @Test
    public void unirPDF() throws Exception {
        String a = Dados.pdf(pasta.newFolder(), "a.pdf", "A1", "A2");
        String b = Dados.pdf(pasta.newFolder(), "b.pdf", "B1");
        File destino = pasta.newFolder("destino");
        // Sources are one comma-separated string and the destination is a folder path ending in a
        // separator. The result is the path of the merged file inside that folder, with pages kept
        // in source order.
        String unido = recursos.UnirPDF(a + "," + b, destino.getPath() + File.separator);
        assertEquals(destino, new File(unido).getParentFile());
        assertEquals(3, new PdfReader(unido).getNumberOfPages());
        assertEquals("A1", texto(unido, 1));
        assertEquals("A2", texto(unido, 2));
        assertEquals("B1", texto(unido, 3));
    }

    @Test
    public void addQrCode() throws Exception {
        String src = tresPaginas(), todas = src + ".todas.pdf", segunda = src + ".2.pdf";
        assertEquals("QRCode criado com sucesso!", recursos.AddQrCode(src, todas, "https://exemplo", 80, 10, 10, 0));
        recursos.AddQrCode(src, segunda, "https://exemplo", 80, 10, 10, 2);
        for (int i = 1; i <= 3; i++) {
            assertTrue(conteudo(todas, i).contains("imagem"));
            // Only page 2 may carry an image when the last argument is 2.
            assertEquals(i == 2, conteudo(segunda, i).contains("imagem"));
        }
    }

    @Test
    public void removerPaginas() throws Exception {
        String src = tresPaginas(), dest = src + ".r.pdf";
        assertEquals("Página(s) removida(s) com sucesso!", recursos.RemoverPaginas(src, dest, "1, 3"));
        assertEquals(1, new PdfReader(dest).getNumberOfPages());
        assertEquals("Pagina 2", texto(dest, 1));

        PdfReader reader = new PdfReader(src);
        // removePages acts on an open reader and takes page numbers as varargs; removing 1 and 3
        // of 3 leaves the old page 2 as page 1.
        recursos.removePages(reader, 1, 3);
        assertEquals(1, reader.getNumberOfPages());
        assertEquals("Pagina 2", PdfTextExtractor.getTextFromPage(reader, 1));
    }

    @Test
    public void entradasInvalidas() throws Exception {
        String raiz = pasta.getRoot().getPath(), nope = raiz + "/nope.pdf", invalido = naoPdf(), tres = tresPaginas();
        assertTrue(recursos.AddSenha(nope, raiz + "/s.pdf", "segredo").startsWith("{\"status\":\"9\""));
        assertEquals("Erro ao adicionar texto!", recursos.AddTexto(invalido, raiz + "/t.pdf", "x", 50, 20, 10, 0, 1, 0));
        assertTrue(recursos.UnirPDF(tres + "," + nope, raiz).startsWith("java.io.FileNotFoundException: " + nope));
        assertTrue(recursos.AddQrCode(invalido, raiz + "/q.pdf", "x", 80, 10, 10, 0).startsWith("Erro: "));
        // A non-numeric entry in the page list surfaces as the exception's text after "Erro: ".
        assertTrue(recursos.RemoverPaginas(tres, raiz + "/r.pdf", "1,x").startsWith("Erro: java.lang.NumberFormatException"));
    }

    @Test
    public void qtdePaginas() throws Exception {
        assertEquals(3, recursos.qtdePaginas(tresPaginas()));
        // Missing and unparseable files both count as zero pages instead of throwing.
        assertEquals(0, recursos.qtdePaginas(pasta.getRoot() + "/nope.pdf"));
        assertEquals(0, recursos.qtdePaginas(naoPdf()));
    }
}
