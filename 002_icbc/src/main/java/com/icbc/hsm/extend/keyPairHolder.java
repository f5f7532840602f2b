/*
 * Bundles a private key with its certificate and certificate chain, all fixed at construction and
 * read through getters.
 */
package com.icbc.hsm.extend;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class keyPairHolder {
    private PrivateKey privateKey = null;
    private Certificate certificate = null;
    private ArrayList<Certificate> certChain = new ArrayList<Certificate>();

    public keyPairHolder(PrivateKey privateKey, Certificate certificate, List<Certificate> certChain) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        // The caller's list is copied into this holder's own list, so later changes to it are not
        // seen, and a null list throws NullPointerException.
        this.certChain.addAll(certChain);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain(Certificate[] input) {
        Certificate[] cert_chain = new Certificate[this.certChain.size()];
        return this.certChain.toArray(cert_chain);
    }

    /**
     * Returns the internal list itself, so changes made through it alter the holder, whereas the
     * array form builds a new array on each call.
     */
    public ArrayList<Certificate> getCertificateChain() {
        return certChain;
    }
}
