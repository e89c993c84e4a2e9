/*
 * Stand-in for Aspose.Words' com.aspose.words.License (commercial, not served by any registry).
 * This is a licence check: no licence exists here, so setLicense always refuses.
 */
package com.aspose.words;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream licenseStream) throws Exception {
        throw new IllegalStateException("Aspose.Words licence is not available");
    }
}
