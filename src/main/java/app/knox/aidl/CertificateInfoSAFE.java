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
  public static final Parcelable.Creator<CertificateInfoSAFE> CREATOR = new Parcelable.Creator<CertificateInfoSAFE>()
  {
    public CertificateInfoSAFE createFromParcel(Parcel paramAnonymousParcel)
    {
      return new CertificateInfoSAFE(paramAnonymousParcel);
    }
    
    public CertificateInfoSAFE[] newArray(int paramAnonymousInt)
    {
      return new CertificateInfoSAFE[paramAnonymousInt];
    }
  };
  public Certificate certificate;
  
  public CertificateInfoSAFE(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
  
  private void readFromParcel(Parcel paramParcel)
  {
    // a flag byte tells whether the certificate follows
    boolean bool;
    if (paramParcel.readByte() == 1) {
      bool = true;
    } else {
      bool = false;
    }    
    if (bool) {
      this.certificate = readCertificate(paramParcel);
    }
  }
  
  // same layout as Parcel.writeSerializable: class name, then the serialized bytes
  private static Certificate readCertificate(Parcel paramParcel)
  {
    if (paramParcel.readString() == null) {
      return null;
    }
    byte[] data = paramParcel.createByteArray();
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
      {
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          String n = desc.getName();
          if ("[B".equals(n) || "java.security.cert.Certificate$CertificateRep".equals(n)) {
            return super.resolveClass(desc);
          }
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
      throw new RuntimeException("Parcelable encountered exception reading a Serializable object", e);
    }
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    str.append("mCertificate: ");
    if (this.certificate != null) {
      str.append(this.certificate.toString());
    } else {
      str.append("null");
    }
    return str.toString();
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    if (this.certificate != null)
    {
      paramParcel.writeByte((byte) 1);
      paramParcel.writeSerializable(this.certificate);
    }
    else
    {
      paramParcel.writeByte((byte) 0);
    }
  }
  
  public CertificateInfoSAFE() {}
}
