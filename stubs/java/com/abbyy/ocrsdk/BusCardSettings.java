// Stand-in for the processing settings of the ABBYY Cloud OCR SDK client, which is not served by any
// repository this build can reach. It keeps the members AsyncProcessTask uses; the settings are
// accepted and ignored, since the stand-in Client does no recognition.
package com.abbyy.ocrsdk;

public class BusCardSettings {

    public enum OutputFormat {
        vCard
    }

    public void setOutputFormat(OutputFormat format) {
    }

    public void setLanguage(String language) {
    }
}
