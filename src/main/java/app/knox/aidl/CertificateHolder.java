/*
 * Carries one X509Certificate, or none, across a Parcel. writeToParcel uses
 * Parcel.writeSerializable, which writes the class name as a string and then the Java-serialized
 * bytes, or a lone null string when there is no object. readFromParcel reads that same layout back
 * by hand instead of calling readSerializable, so it can limit which classes the object stream may
 * resolve. A null certificate therefore comes back as null.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.cert.X509Certificate;

public class CertificateHolder implements Parcelable {
    public X509Certificate certificate;

    private static final String CERTIFICATE_REP_CLASS = "java.security.cert.Certificate$CertificateRep";

    public CertificateHolder() {

    }

    public CertificateHolder(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        String className = in.readString();
        // A null name is what writeSerializable writes for a null object, so no byte array follows
        // it.
        if (className == null) {
            certificate = null;
            return;
        }
        byte[] serializedData = in.createByteArray();
        try {
            // The stream resolves only two classes: the replacement class that certificates
            // serialize in place of themselves, and byte arrays. Any other class, and any dynamic
            // proxy, stops the read with InvalidClassException.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedData)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!CERTIFICATE_REP_CLASS.equals(name) && !"[B".equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in certificate data");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in certificate data");
                }
            };
            certificate = (X509Certificate) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Parcelable encountered exception reading certificate (name = " + className + ")", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (certificate != null) {
            dest.writeSerializable(certificate);
        } else {
            dest.writeString(null);
        }
    }
    
    public static final Creator<CertificateHolder> CREATOR = new Creator<CertificateHolder>() {
        @Override
        public CertificateHolder createFromParcel(Parcel in) {
            return new CertificateHolder(in);
        }

        @Override
        public CertificateHolder[] newArray(int size) {
            return new CertificateHolder[size];
        }
    };
}
