import br.com.talvonor.pdf.Assinador;
import br.com.talvonor.pdf.Assinantes;
import br.com.talvonor.pdf.Recursos;

/**
 * Exemplo de uso: numera as páginas de um PDF, assina o resultado e lista os assinantes.
 * Uso: java -cp "target/classes:target/lib/*" exemplo/Exemplo.java documento.pdf certificado.p12 senha
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        String pdf = args[0], certificado = args[1], senha = args[2];
        String base = pdf.replaceAll("\\.pdf$", "");
        String numerado = base + "-numerado.pdf", assinado = base + "-assinado.pdf";

        // Texto no rodapé de todas as páginas (pagina 0), fonte 10, sem ângulo, cor preta
        System.out.println(new Recursos().AddTexto(pdf, numerado, "Página {pagina} de {total}", 40, 20, 10, 0, 1, 0));

        // Assinatura sem carimbo, com o campo apenas na última página
        System.out.println(new Assinador().AssinarPDF(numerado, assinado, certificado, senha, senha,
                "Aprovado", "Brasil", false, "", false));

        System.out.println(new Assinantes().ListaAssinaturas(assinado));
    }
}
