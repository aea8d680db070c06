/*
 * Declares token, h-typed evidence, raw certificate list getters and a listener setter.
 */
package com.iab.omid.library.startio.attestation;

import java.util.List;

public interface AttestationSource {

    String getToken();

    h getEvidence();

    List getCertificates();

    void setListener(a_2 listener);
}
