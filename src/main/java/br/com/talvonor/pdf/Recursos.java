/*
 * Reads a PDF from a path, changes it with iText and writes the result to another path. The
 * operations are password encryption, text or QR code stamping on one or all pages, merging
 * several files, page removal and page counting. For the failures they catch, methods report the
 * outcome as a message string instead of throwing. AddTexto calls NovoTexto for each page, and
 * UnirPDF uses NomeArquivo to pick the output name and doMerge to copy the pages.
 */
package br.com.talvonor.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Recursos {

    public String AddSenha(String filePDF, String newPDF, String senha) throws Exception {
        String retorno = "";
        try {
            // getBytes uses the platform default charset, so the same password can give different
            // bytes on another system.
            byte[] USER = senha.getBytes();
            PdfReader reader = new PdfReader(filePDF);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(newPDF));

            // The same bytes serve as both the user and the owner password. Readers may only
            // print, the content is AES-128 encrypted and the metadata stays readable.
            stamper.setEncryption(USER, USER, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128 | PdfWriter.DO_NOT_ENCRYPT_METADATA);
            stamper.close();
            reader.close();
            // Success and failure come back as a small JSON text with status 0 or 9, not as an
            // exception.
            retorno = "{\"status\":\"0\",\"descricao\":\"Senha adicionada com sucesso!\"}";
        } catch (java.io.IOException | DocumentException e) {
            retorno = "{\"status\":\"9\",\"descricao\":\"" + e.toString() + "\"}";
        }
        return retorno;
    }

    public String AddTexto(String pdfOrigem, String pdfDestino, String texto, int posicaoX, int posicaoY, int tamahoFonte, int angulo, int cor, int pagina) throws Exception {
        // Each pipe-separated part becomes its own line of text, drawn at a multiple of the given
        // offset.
        String[] arrayTexto = texto.split("\\|");
        int iArray = arrayTexto.length;
        String novoTexto = "";
        String retorno = "";
        try {

            PdfReader pdfReader = new PdfReader(pdfOrigem);
            PdfStamper pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(pdfDestino));
            BaseFont baseFont = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1252, false);
            int pages = pdfReader.getNumberOfPages();
            // pagina 0 stamps every page. Any other value stamps only that page; a number outside
            // 1..pages stamps nothing but still writes the copy.
            if (pagina == 0) {//Todas as paginas
                for (int i = 1; i <= pages; i++) {
                    PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
                    pageContentByte.beginText();

                    // Setando a fonte e o tamanho da fonte a ser usada
                    pageContentByte.setFontAndSize(baseFont, tamahoFonte);

                    // Codes 1 to 7 pick black, blue, gray, green, red, white and yellow; any other
                    // code falls back to black.
                    switch (cor) {
                        case 1:
                            pageContentByte.setColorFill(BaseColor.BLACK);
                            break;
                        case 2:
                            pageContentByte.setColorFill(BaseColor.BLUE);
                            break;
                        case 3:
                            pageContentByte.setColorFill(BaseColor.GRAY);
                            break;
                        case 4:
                            pageContentByte.setColorFill(BaseColor.GREEN);
                            break;
                        case 5:
                            pageContentByte.setColorFill(BaseColor.RED);
                            break;
                        case 6:
                            pageContentByte.setColorFill(BaseColor.WHITE);
                            break;
                        case 7:
                            pageContentByte.setColorFill(BaseColor.YELLOW);
                            break;
                        default:
                            pageContentByte.setColorFill(BaseColor.BLACK);
                            break;
                    }

                    for (int j = 0; j < iArray; j++) {

                        // At 90 degrees the lines go left to right in input order at x =
                        // posicaoX*(j+1). At any other angle the array is read backwards. Example
                        // with A|B|C, posicaoY 20 and angle 0: C is drawn at y 20, B at 40 and A
                        // at 60, and since PDF y grows upward, A ends on top.
                        if (angulo == 90) {
                            novoTexto = NovoTexto(arrayTexto[j], i, pages);
                            // Colocar o texto
                            pageContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, novoTexto, posicaoX * (j + 1), posicaoY, angulo);
                        } else {
                            novoTexto = NovoTexto(arrayTexto[iArray - (j + 1)], i, pages);
                            // Colocar o texto
                            pageContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, novoTexto, posicaoX, posicaoY * (j + 1), angulo);
                        }
                    }
                    pageContentByte.endText();
                }
            } else {//Apenas a pagina solicitada
                // Scans all pages but draws only when i equals pagina, with the same layout as the
                // all-pages branch.
                for (int i = 1; i <= pages; i++) {
                    if (i == pagina) {
                        PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
                        pageContentByte.beginText();

                        // Setando a fonte e o tamanho da fonte a ser usada
                        pageContentByte.setFontAndSize(baseFont, tamahoFonte);

                        switch (cor) {
                            case 1:
                                pageContentByte.setColorFill(BaseColor.BLACK);
                                break;
                            case 2:
                                pageContentByte.setColorFill(BaseColor.BLUE);
                                break;
                            case 3:
                                pageContentByte.setColorFill(BaseColor.GRAY);
                                break;
                            case 4:
                                pageContentByte.setColorFill(BaseColor.GREEN);
                                break;
                            case 5:
                                pageContentByte.setColorFill(BaseColor.RED);
                                break;
                            case 6:
                                pageContentByte.setColorFill(BaseColor.WHITE);
                                break;
                            case 7:
                                pageContentByte.setColorFill(BaseColor.YELLOW);
                                break;
                            default:
                                pageContentByte.setColorFill(BaseColor.BLACK);
                                break;
                        }
                        for (int j = 0; j < iArray; j++) {

                            if (angulo == 90) {
                                novoTexto = NovoTexto(arrayTexto[j], i, pages);
                                // Colocar o texto
                                pageContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, novoTexto, posicaoX * (j + 1), posicaoY, angulo);
                            } else {
                                novoTexto = NovoTexto(arrayTexto[iArray - (j + 1)], i, pages);
                                // Colocar o texto
                                pageContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, novoTexto, posicaoX, posicaoY * (j + 1), angulo);
                            }
                        }
                        pageContentByte.endText();
                    }

                }
            }
            // Closing the stamper writes the output file; any IOException or DocumentException
            // gives the same fixed error message.
            pdfStamper.close();

            return "Texto adicionado com sucesso!";

        } catch (java.io.IOException | DocumentException e) {
            return "Erro ao adicionar texto!";
        }

    }

    public String UnirPDF(String ListaPDF, String DestinoPDF) throws Exception {
        List<InputStream> list = new ArrayList<>();
        String strNomeArquivo = null;

        // The output goes into the DestinoPDF folder under a random UUID name, which is returned
        // on success.
        strNomeArquivo = NomeArquivo(DestinoPDF);
        // Paths are split at commas without trimming, so spaces around a comma stay part of the
        // path.
        String[] array = ListaPDF.split(",");

        try {
            for (int i = 0; i < array.length; i++) {
                // A missing file throws here, and the exception text then replaces the return
                // value. The finally block closes the streams already opened.
                list.add(new FileInputStream(new File(array[i])));
            }
            try (OutputStream out = new FileOutputStream(new File(strNomeArquivo))) {
                this.doMerge(list, out);
            }

        } catch (DocumentException | IOException e) {
            strNomeArquivo = e.toString();
        } finally {
            for (InputStream in : list) {
                in.close();
            }
        }
        return strNomeArquivo;
    }

    private void doMerge(List<InputStream> list, OutputStream outputStream)
            throws DocumentException, IOException {
        // A default Document uses the library's default page size. Each imported page is drawn at
        // the origin of a fresh page of that size, so pages of another size are not resized.
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        document.open();
        PdfContentByte cb = writer.getDirectContent();

        PdfImportedPage page;
        for (InputStream in : list) {
            PdfReader reader = new PdfReader(in);
            // iText numbers pages from 1, so the loop runs from 1 through getNumberOfPages
            // inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                document.newPage();
                page = writer.getImportedPage(reader, i);
                cb.addTemplate(page, 0, 0);
            }
        }
        // Closing the document finishes the PDF. The stream is closed here and again by the
        // caller's try-with-resources.
        outputStream.flush();
        document.close();
        outputStream.close();
    }

    private String NomeArquivo(String strDestino) {
        String Retorno = null;
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();

        int tamanho = strDestino.length();
        // The last character decides whether a backslash separator is added, and an empty
        // strDestino makes substring throw. Example: C:\saida gives C:\saida\<uuid>.pdf.
        String valor = strDestino.substring(tamanho - 1, tamanho);
        if (valor.equals("\\")) {
            Retorno = strDestino + randomUUIDString + ".pdf";
        } else {
            Retorno = strDestino + "\\" + randomUUIDString + ".pdf";
        }
        return Retorno;
    }

    public String NovoTexto(String texto, Integer numero, Integer total) {
        String retorno = "";
        // Every {pagina} becomes the page number and every {total} becomes the page count; for
        // page 2 of 5, Página {pagina} de {total} becomes Página 2 de 5.
        retorno = texto.replace("{pagina}", numero.toString());
        retorno = retorno.replace("{total}", total.toString());
        return retorno;
    }

    public String AddQrCode(String pdfOrigem, String pdfDestino, String texto, int tamanho, int posicaoX, int posicaoY, int pagina) throws Exception {
        FileOutputStream saida = null;
        try {
            PdfReader reader = new PdfReader(pdfOrigem);
            saida = new FileOutputStream(pdfDestino);
            PdfStamper pdfStamper = new PdfStamper(reader, saida);

            BarcodeQRCode barcodeQRCode = new BarcodeQRCode(texto, tamanho, tamanho, null);
            Image codeQrImage = barcodeQRCode.getImage();
            codeQrImage.scaleAbsolute(100, 100);

            int pages = reader.getNumberOfPages();
            // pagina 0 places the code on every page. Any other value places it only on that page,
            // and the loop stops once it is drawn.
            if (pagina == 0) {
                for (int i = 1; i <= pages; i++) {
                    PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
                    pageContentByte.beginText();
                    // The matrix (tamanho, 0, 0, tamanho, posicaoX, posicaoY) draws the image as a
                    // tamanho by tamanho square with its lower-left corner at (posicaoX,
                    // posicaoY).
                    pageContentByte.addImage(codeQrImage, tamanho, 0, 0, tamanho, posicaoX, posicaoY);
                    pageContentByte.endText();
                }
            } else {
                for (int i = 1; i <= pages; i++) {
                    if (i == pagina) {
                        PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
                        pageContentByte.beginText();
                        pageContentByte.addImage(codeQrImage, tamanho, 0, 0, tamanho, posicaoX, posicaoY);
                        pageContentByte.endText();
                        break;
                    }
                }
            }
            pdfStamper.close();
            return "QRCode criado com sucesso!";
        } catch (java.io.IOException | DocumentException e) {
            return "Erro: " + e.toString();
        } finally {
            // The output stream is closed even when stamping fails.
            if (saida != null) {
                saida.close();
            }
        }
    }

    public String RemoverPaginas(String pdfOrigem, String pdfDestino, String paginas) throws Exception {
        try {
            // Spaces are removed and the list is split at commas. A non-numeric entry throws
            // NumberFormatException, which is caught below and returned as an Erro message.
            String[] lista = paginas.replaceAll(" ", "").trim().split(",");
            Integer[] Paginas = new Integer[lista.length];
            for (int i = 0; i < Paginas.length; i++) {
                Paginas[i] = Integer.parseInt(lista[i]);
            }

            PdfReader reader = new PdfReader(pdfOrigem);
            PdfStamper pdfStamper = new PdfStamper(reader, new FileOutputStream(pdfDestino));

            int pagesTotal = reader.getNumberOfPages();

            List<Integer> allPages = new ArrayList<>(pagesTotal);

            for (int i = 1; i <= pagesTotal; i++) {
                allPages.add(i);
            }

            for (int page : Paginas) {
                // Boxing matters here: remove(Integer) deletes by value, whereas remove(int) would
                // delete by index. Numbers not present, including repeats, change nothing.
                // Example: with 5 pages and 2, 4, pages 1, 3 and 5 are kept.
                allPages.remove(new Integer(page));
            }

            // selectPages keeps only the listed pages, and the stamper writes that subset when it
            // is closed.
            reader.selectPages(allPages);
            pdfStamper.close();
            return "Página(s) removida(s) com sucesso!";
        } catch (NumberFormatException | java.io.IOException | DocumentException e) {
            return "Erro: " + e.toString();
        }
    }

    /**
     * Applies the same by-value removal to a caller's reader but writes nothing, so the caller
     * must save the reader afterwards, for example through a PdfStamper.
     */
    public void removePages(PdfReader reader, int... pagesToRemove) {
        int pagesTotal = reader.getNumberOfPages();
        List<Integer> allPages = new ArrayList<>(pagesTotal);
        for (int i = 1; i <= pagesTotal; i++) {
            allPages.add(i);
        }
        for (int page : pagesToRemove) {
            allPages.remove(new Integer(page));
        }
        reader.selectPages(allPages);
    }

    public int qtdePaginas(String PDFFile) throws Exception {
        int retorno = 0;
        try {
            PdfReader pdf = new PdfReader(PDFFile);
            retorno = pdf.getNumberOfPages();
            pdf.close();
        } catch (Exception de) {
            // Any failure, such as a missing or unreadable file, is caught and reported as 0
            // pages.
            retorno = 0;
        }
        return retorno;
    }
}
