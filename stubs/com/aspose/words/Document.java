/*
 * Stand-in for Aspose.Words' com.aspose.words.Document (commercial, not served by any registry).
 * Opens a word file and saves it as PDF by handing the conversion on to LibreOffice (soffice --convert-to pdf).
 */
package com.aspose.words;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Document {
    private final File source;

    public Document(String fileName) throws Exception {
        source = new File(fileName);
        if (!source.isFile()) {
            throw new IllegalArgumentException("No such file: " + fileName);
        }
    }

    public void save(String pdfFileName) throws Exception {
        File outDir = Files.createTempDirectory("aspose").toFile();
        Process process = new ProcessBuilder(System.getProperty("office.soffice", "soffice"), "--headless",
                "--convert-to", "pdf", "--outdir", outDir.getAbsolutePath(), source.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(outDir, "soffice.log")).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("LibreOffice failed to convert " + source);
        }
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File pdf = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
        Files.move(pdf.toPath(), new File(pdfFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
