/*
 * Exercises PDF signing end to end against real files. Certificates and a stamp image are created
 * once per class in a shared temporary folder. Each test builds a fresh two-page source PDF in its
 * own subfolder and chains signings from it. Results are checked by reopening the output with
 * iText's PdfReader, comparing signature field names, verifying each signature and reading widget
 * positions, and by calling Assinantes and Funcoes on the same files. Failures from Assinador and
 * Funcoes come back as returned strings or booleans, so the tests compare those values instead of
 * expecting exceptions.
 */
package br.com.talvonor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssinaturaTest {

    /**
     * Class-level folder, so the certificates and image made in preparar last across all tests; it
     * is removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder pasta = new TemporaryFolder();

    static String cpf, cnpj, imagem;

    @BeforeClass
    public static void preparar() throws Exception {
        // Each certificate file is named after its number, so the two holders get separate .p12
        // files in the same folder.
        cpf = Dados.certificado(pasta.getRoot(), "FULANO DE TAL", "12345678901");
        cnpj = Dados.certificado(pasta.getRoot(), "EMPRESA LTDA", "12345678000195");
        imagem = Dados.imagem(pasta.getRoot());
    }

    private String origem() throws Exception {
        // A new subfolder per call keeps the fixed name origem.pdf from clashing between tests.
        return Dados.pdf(pasta.newFolder(), "origem.pdf", "Pagina 1", "Pagina 2");
    }

    private String assinar(String src, String dest, String cer, String senha, boolean todas) throws Exception {
        // The same password goes to both password parameters because Dados protects store and key
        // with one password. The true flag asks for the stamp with the shared image, and todas
        // chooses whether the field appears on every page or only the last.
        return new Assinador().AssinarPDF(src, dest, cer, senha, senha, "Aprovado", "Brasil", true, imagem, todas);
    }

    @Test
    public void assinaComDoisCertificados() throws Exception {
        String src = origem(), um = src + ".1.pdf", dois = src + ".2.pdf";
        assertEquals("PDF assinado com sucesso!", assinar(src, um, cpf, Dados.SENHA, true));
        assertEquals("PDF assinado com sucesso!", assinar(um, dois, cnpj, Dados.SENHA, false));

        AcroFields af = new PdfReader(dois).getAcroFields();
        // Field names come from the certificate holder, name and formatted number joined by a
        // newline, in signing order. The loop below shows that the first signature still verifies
        // after the second is appended.
        assertEquals(Arrays.asList("FULANO DE TAL\n123.456.789-01", "EMPRESA LTDA\n12.345.678/0001-95"), af.getSignatureNames());
        for (String nome : af.getSignatureNames()) {
            assertTrue(af.verifySignature(nome).verify());
        }
        // O primeiro campo fica nas duas páginas, o segundo na última, na posição seguinte.
        assertEquals("[1 10 220, 2 10 220]", posicoes(af, "FULANO DE TAL\n123.456.789-01"));
        assertEquals("[2 150 220]", posicoes(af, "EMPRESA LTDA\n12.345.678/0001-95"));
    }

    /** Página e canto inferior esquerdo de cada widget do campo. */
    private String posicoes(AcroFields af, String nome) {
        List<String> lista = new ArrayList<>();
        for (AcroFields.FieldPosition fp : af.getFieldPositions(nome)) {
            // Coordinates are cast to int, so fractional positions are truncated; for example 10.7
            // becomes 10.
            lista.add(fp.page + " " + (int) fp.position.getLeft() + " " + (int) fp.position.getBottom());
        }
        return lista.toString();
    }

    @Test
    public void recusaCertificadoQueJaAssinou() throws Exception {
        String src = origem(), um = src + ".1.pdf";
        assinar(src, um, cpf, Dados.SENHA, false);
        assertEquals("PDF assinado anteriormente por este certificado!", assinar(um, src + ".2.pdf", cpf, Dados.SENHA, false));
    }

    @Test
    public void senhaErradaEOrigemAusente() throws Exception {
        String src = origem();
        assertEquals("A senha informada está incorreta!", assinar(src, src + ".1.pdf", cpf, "errada", false));
        assertEquals("Arquivo de origem não encontrado!", assinar(src + ".nope.pdf", src + ".1.pdf", cpf, Dados.SENHA, false));
    }

    @Test
    public void verificaAssinatura() throws Exception {
        String src = origem(), um = src + ".1.pdf";
        Assinador assinador = new Assinador();
        assertFalse(assinador.VerificarAssinatura(src, "", cpf, Dados.SENHA, Dados.SENHA, "", "", true, "", true));
        assinar(src, um, cpf, Dados.SENHA, false);
        assertTrue(assinador.VerificarAssinatura(um, "", cpf, Dados.SENHA, Dados.SENHA, "", "", true, "", true));
        assertFalse(assinador.VerificarAssinatura(um, "", cnpj, Dados.SENHA, Dados.SENHA, "", "", true, "", true));
        // Um titular cujo nome está contido no de quem assinou não conta como assinante.
        String contido = Dados.certificado(pasta.getRoot(), "FULANO", "98765432100");
        assertFalse(assinador.VerificarAssinatura(um, "", contido, Dados.SENHA, Dados.SENHA, "", "", true, "", true));
    }

    @Test
    public void listaAssinaturas() throws Exception {
        String src = origem(), um = src + ".1.pdf", dois = src + ".2.pdf";
        // An unsigned PDF yields an empty JSON array rather than an error.
        assertEquals("[]", new Assinantes().ListaAssinaturas(src));
        assinar(src, um, cpf, Dados.SENHA, false);
        assinar(um, dois, cnpj, Dados.SENHA, false);
        JSONArray lista = new JSONArray(new Assinantes().ListaAssinaturas(dois));
        assertEquals(2, lista.length());
        assertEquals("FULANO DE TAL", lista.getJSONObject(0).getString("nome"));
        assertEquals("123.456.789-01", lista.getJSONObject(0).getString("cpf"));
        assertEquals("EMPRESA LTDA", lista.getJSONObject(1).getString("nome"));
        assertEquals("12.345.678/0001-95", lista.getJSONObject(1).getString("cpf"));
    }

    @Test
    public void leTitularDoCertificado() throws Exception {
        Funcoes funcoes = new Funcoes();
        assertEquals("FULANO DE TAL\n123.456.789-01", funcoes.GetNome(cpf, Dados.SENHA));
        assertEquals("EMPRESA LTDA\n12.345.678/0001-95", funcoes.GetNome(cnpj, Dados.SENHA));
        assertEquals("FULANO DE TAL", funcoes.ObterNome(cpf, Dados.SENHA));
    }

    @Test
    public void senhaErradaNaoLeTitular() throws Exception {
        // A wrong password gives an empty string from both readers instead of throwing.
        assertEquals("", new Funcoes().GetNome(cpf, "errada"));
        assertEquals("", new Funcoes().ObterNome(cpf, "errada"));
    }
}
