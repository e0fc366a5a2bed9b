/*
 * Carries one java.security.cert.Certificate across an Android Parcel. writeToParcel writes a
 * presence byte and, when the certificate is non-null, passes it to Parcel.writeSerializable. The
 * Parcel constructor reads that byte and, only on 1, rebuilds the certificate through
 * readCertificate. readCertificate uses an ObjectInputStream whose resolveClass admits byte
 * arrays, the certificate replacement class and Certificate subtypes, and rejects every other
 * class.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.cert.Certificate;

public class CertificateInfoSAFE
  implements Parcelable
{
  /**
   * Android finds this static CREATOR by name when unparcelling; newArray only sizes an array of
   * null slots.
   */
  public static final Parcelable.Creator<CertificateInfoSAFE> CREATOR = new Parcelable.Creator<CertificateInfoSAFE>()
  {
    public CertificateInfoSAFE createFromParcel(Parcel in)
    {
      return new CertificateInfoSAFE(in);
    }
    
    public CertificateInfoSAFE[] newArray(int size)
    {
      return new CertificateInfoSAFE[size];
    }
  };
  public Certificate certificate;
  
  public CertificateInfoSAFE(Parcel in)
  {
    readFromParcel(in);
  }
  
  private void readFromParcel(Parcel in)
  {
    // a flag byte tells whether the certificate follows
    boolean hasCertificate;
    // Any byte other than 1, including 0, leaves the certificate null.
    if (in.readByte() == 1) {
      hasCertificate = true;
    } else {
      hasCertificate = false;
    }    
    if (hasCertificate) {
      this.certificate = readCertificate(in);
    }
  }
  
  // same layout as Parcel.writeSerializable: class name, then the serialized bytes
  private static Certificate readCertificate(Parcel source)
  {
    // A null class name ends the read with no certificate; otherwise the serialized bytes follow
    // as one length-prefixed byte array.
    if (source.readString() == null) {
      return null;
    }
    byte[] data = source.createByteArray();
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
      {
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          String n = desc.getName();
          // A serialized Certificate is normally written as a CertificateRep holding its encoding
          // in a byte array ("[B"), and neither of those extends Certificate, so both are resolved
          // without the subtype check.
          if ("[B".equals(n) || "java.security.cert.Certificate$CertificateRep".equals(n)) {
            return super.resolveClass(desc);
          }
          // Resolving first and then checking means a class outside the Certificate hierarchy
          // throws InvalidClassException before any object of it is built.
          Class<?> c = super.resolveClass(desc);
          if (!Certificate.class.isAssignableFrom(c)) {
            throw new InvalidClassException(n, "not a certificate type");
          }
          return c;
        }
      };
      try {
        return (Certificate)in.readObject();
      } finally {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      // Stream errors and rejected classes both leave createFromParcel as an unchecked
      // RuntimeException.
      throw new RuntimeException("Parcelable encountered exception reading a Serializable object", e);
    }
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("mCertificate: ");
    if (this.certificate != null) {
      builder.append(this.certificate.toString());
    } else {
      builder.append("null");
    }
    return builder.toString();
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    if (this.certificate != null)
    {
      dest.writeByte((byte) 1);
      dest.writeSerializable(this.certificate);
    }
    else
    {
      dest.writeByte((byte) 0);
    }
  }
  
  public CertificateInfoSAFE() {}
}
