/*
 * Converts an office document to PDF with a JODConverter converter supplied by the caller, writing
 * into a new temp file that the caller then owns.
 */
package com.tallara.online.pdf;

import com.tallara.online.utils.FileUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;

/**
 * Service class to convert an office document to PDF.
 */
public class OfficeToPdfService {

    private static final Logger logger = Logger.getLogger(OfficeToPdfService.class);

    public File convertOfficeToPdfFile(OfficeDocumentConverter converter, File sourceFile) {
        long start = System.currentTimeMillis();
        File targetFile = FileUtils.createTempFile();

        // The output format is looked up by the "pdf" extension in the converter's own registry;
        // conversion errors propagate unchanged, since nothing here catches them.
        converter.convert(sourceFile, targetFile, converter.getFormatRegistry().getFormatByExtension("pdf"));

        long end = System.currentTimeMillis();
        logger.debug(String.format("Converted word in pdf in %d millis", end - start));

        return targetFile;
    }
}
