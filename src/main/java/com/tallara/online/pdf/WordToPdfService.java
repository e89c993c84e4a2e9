package com.tallara.online.pdf;

import com.aspose.words.Document;
import com.aspose.words.License;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * <code>WordToPdfService</code> provides functionality to transform a word document in PDF
 */
public class WordToPdfService {
    private static final Logger LOGGER = Logger.getLogger(WordToPdfService.class);

    /**
     * Converts a given word file in a pdf file
     *
     * @param file a given word file
     * @return a pdf File
     */
    public File convertWordToPdfFile(File file) {
        try {
            final long beginTime = System.currentTimeMillis();
            // The license is read from a classpath resource beside this class and applied on every
            // call, before the document is loaded.
            final InputStream asposeLicenseInputStream = WordToPdfService.class.getResourceAsStream("Aspose.Words.lic");
            final License asposeLicense = new License();
            asposeLicense.setLicense(asposeLicenseInputStream);
            // Output goes next to the input with ".pdf" appended, so "contract.docx" becomes
            // "contract.docx.pdf".
            final File pdfFile = new File(file.getAbsolutePath() + ".pdf");

            final Document document = new Document(file.getAbsolutePath());
            document.save(pdfFile.getAbsolutePath());

            LOGGER.debug(String.format("Converted word in pdf in %d millis", System.currentTimeMillis() - beginTime));

            return pdfFile;
        } catch (Exception e) {
            // Every failure, whether from the license, loading or saving, reaches callers only as
            // this unchecked exception.
            throw new RuntimeException("Failed to convert word document to PDF");
        }
    }
}
