package br.com.talvonor.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Assinador {

    public String AssinarPDF(String src, String dest, String pathCertificado, String keystorePassword, String keyPassword, String assRazao, String assLocal, boolean MostrarAssinatura, String imgCarimbo, boolean assiTodas) throws Exception {
        //Inicializaçao de variaveis
        String retorno = "";
        int iX = 0, iY = 0, iW = 0, iH = 0;
        FileOutputStream fout = null;

        try { //Verificar se esta assinatura ja existe no pdf
            boolean assinado = VerificarAssinatura(src, dest, pathCertificado, keystorePassword, keyPassword, "", "", true, "", true);
            if (!assinado) { //Ler arquivo de Certificado para assinar
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream arquivo = new FileInputStream(pathCertificado)) {
                    ks.load(new ByteArrayInputStream(getBytesFromInputStream(arquivo)), keystorePassword.toCharArray());
                }
                String alias = ks.aliases().nextElement();
                PrivateKey key = (PrivateKey) ks.getKey(alias, keyPassword.toCharArray());
                Certificate[] chain = ks.getCertificateChain(alias);
                String nome = new Funcoes().GetNome(pathCertificado, keyPassword);

                //Verificar posição para adicionar assinatura
                PdfReader reader = new PdfReader(src);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                reader = new PdfReader(reader);
                AcroFields af = reader.getAcroFields();
                int iQtde = af.getSignatureNames().size();
                switch (iQtde) {
                    case 1:
                        iX = 150;
                        iY = 300;
                        iW = 280;
                        iH = 220;
                        break;
                    case 2:
                        iX = 290;
                        iY = 300;
                        iW = 420;
                        iH = 220;
                        break;
                    case 3:
                        iX = 430;
                        iY = 300;
                        iW = 560;
                        iH = 220;
                        break;
                    case 4:
                        iX = 10;
                        iY = 140;
                        iW = 140;
                        iH = 220;
                        break;
                    case 5:
                        iX = 150;
                        iY = 140;
                        iW = 280;
                        iH = 220;
                        break;
                    case 6:
                        iX = 290;
                        iY = 140;
                        iW = 420;
                        iH = 220;
                        break;
                    case 7:
                        iX = 430;
                        iY = 140;
                        iW = 560;
                        iH = 220;
                        break;
                    default:
                        iX = 10;
                        iY = 300;
                        iW = 140;
                        iH = 220;
                        break;
                }

                //Alterar PDF para adicionar assintura
                PdfStamper stp1 = new PdfStamper(reader, out, '\u0003', true);
                PdfFormField sig = PdfFormField.createSignature(stp1.getWriter());
                sig.setWidget(new Rectangle(iX, iY, iW, iH), null);
                sig.setFlags(PdfAnnotation.FLAGS_PRINT);
                sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
                sig.setFieldName(nome);
                sig.setPage(1);

                if (assiTodas) {
                    for (int p = 1; p <= reader.getNumberOfPages(); ++p) {
                        stp1.addAnnotation(sig, p);
                    }
                } else {
                    stp1.addAnnotation(sig, reader.getNumberOfPages());
                }

                //Salvar PDF no disco
                stp1.close();
                out.close();
                fout = new FileOutputStream(dest);
                reader = new PdfReader(out.toByteArray());
                PdfStamper stp = PdfStamper.createSignature(reader, fout, '\u0003', null, true);
                PdfSignatureAppearance sap = stp.getSignatureAppearance();

                //Adicionar assinatura ao docuemnto
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.VERISIGN_SIGNED);
                sap.setReason(assRazao);
                sap.setLocation(assLocal);
                sap.setSignDate(Calendar.getInstance());

                //Criar carimbo e adicionar no documento
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat f1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS z");
                String strCarimbo = assRazao.trim() + "\n" + nome.trim() + "\n\n";
                strCarimbo = strCarimbo + "Data: " + f1.format(cal.getTime());
                if (MostrarAssinatura) {
                    sap.setLayer2Font(FontFactory.getFont("Arial.ttf", "Cp1252", true, 7));
                    sap.setLayer2Text(strCarimbo);
                    sap.setImage(Image.getInstance(imgCarimbo));
                    sap.setImageScale(0F);
                    sap.setAcro6Layers(true);
                }
                sap.setVisibleSignature(nome);

                //Finalizar arquivo
                stp.close();
                fout.close();

                retorno = "PDF assinado com sucesso!";
            } else {
                retorno = "PDF assinado anteriormente por este certificado!";
            }
        } catch (KeyStoreException | java.io.IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | DocumentException e) {
            retorno = e.getMessage();
            if (e.getMessage().contains("keystore password was incorrect")) {
                retorno = "A senha informada está incorreta!";
            }
            if (e.getMessage().contains("not found as file or resource")) {
                retorno = "Arquivo de origem não encontrado!";
            }

        } finally {
            if (fout != null) {
                fout.close();
            }
        }
        return retorno;
    }

    public boolean VerificarAssinatura(String src, String dest, String pathCertificado, String keystorePassword, String keyPassword, String assRazao, String assLocal, boolean MostrarAssinatura, String imgCarimbo, boolean assiTodas) throws Exception {
        //Inicializaçao de variaveis
        boolean retorno = false;

        //Ler arquivo de Certificado
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream arquivo = new FileInputStream(pathCertificado)) {
            ks.load(new ByteArrayInputStream(getBytesFromInputStream(arquivo)), keystorePassword.toCharArray());
        }
        String alias = ks.aliases().nextElement();
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyPassword.toCharArray());
        String nome = new Funcoes().GetNome(pathCertificado, keyPassword);

        PdfReader reader = new PdfReader(src);
        reader = new PdfReader(reader);
        AcroFields af = reader.getAcroFields();
        ArrayList<String> names = af.getSignatureNames();
        for (String name : names) {
            if (name.equals(nome)) {
                retorno = true;
                break;
            }
        }
        return retorno;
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
