/*
 * Indexes CA certificates by subject name so that a certificate's issuer can be found. The
 * constructor groups certificates by subject in insertion order. findIssuer takes the group whose
 * name matches the subject's issuer and returns the first candidate whose public key verifies the
 * subject's signature, or null. Equality and hash code follow the index map.
 */
package app.tls;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertificateIndex implements IssuerFinder {
    public final LinkedHashMap bySubject;

    public CertificateIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (X509Certificate cert : caCerts) {
            X500Principal subjectX500Principal = cert.getSubjectX500Principal();
            // Several certificates may share a subject name, so each name maps to a set; a
            // certificate equal to one already added is stored once.
            Object obj = linkedHashMap.get(subjectX500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                linkedHashMap.put(subjectX500Principal, obj);
            }
            ((Set) obj).add(cert);
        }
        this.bySubject = linkedHashMap;
    }

    @Override
    public final X509Certificate findIssuer(X509Certificate subject) {
        Object obj;
        X500Principal issuerX500Principal = subject.getIssuerX500Principal();
        // No certificate with a matching subject name means no issuer, so null is returned without
        // any signature check.
        Set candidates = (Set) this.bySubject.get(issuerX500Principal);
        if (candidates == null) {
            return null;
        }
        Iterator it = candidates.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            X509Certificate cert = (X509Certificate) obj;
            try {
                // verify throws when this key did not sign the subject, so the first candidate
                // that returns normally is the issuer; candidates are tried in constructor order.
                subject.verify(cert.getPublicKey());
                break;
            } catch (Exception e) {
                // not signed by this candidate, try the next one
            }
        }
        return (X509Certificate) obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CertificateIndex) {
            return Intrinsics.areEqual(((CertificateIndex) obj).bySubject, this.bySubject);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.bySubject.hashCode();
    }
}
