package oracle.dbtools.ocs.configuration;

/**
 * The certificate of secure connections and its private key, each a file.
 */
public class CertificateBundle {
    /**
     * The private key file; certificatePublic holds the certificate itself.
     */
    private Certificate certificateKey;
    private Certificate certificatePublic;

    public Certificate getCertificateKey() {
        return certificateKey;
    }

    public void setCertificateKey(Certificate certificateKey) {
        this.certificateKey = certificateKey;
    }

    public Certificate getCertificatePublic() {
        return certificatePublic;
    }

    public void setCertificatePublic(Certificate certificatePublic) {
        this.certificatePublic = certificatePublic;
    }

    /** A file of the bundle */
    public static class Certificate {
        /**
         * The path as configured; nothing here checks that the file exists.
         */
        private String path;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
