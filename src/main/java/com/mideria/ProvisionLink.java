package com.mideria;

import com.mideria.mcm.LinkKeys;
import com.mideria.mcm.ProvisionUrlParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Creates a provision link object from a string or from individual Job ID, GUID, OTP and Server
 * Address fields.
 */
public final class ProvisionLink
{
    // Raw URL, as supplied by user
    public String mUrl = null;
    
    // Individual fields from the URL
    public String mJobId = null;
    public String mGuid = null;
    public String mOtp = null;
    public String mServerAddress = null;

    /**
     * Any parser failure becomes a ProvisionLinkException without its cause. A key absent from the
     * link leaves its field null.
     */
    public ProvisionLink(String url)
        throws ProvisionLinkException
    {
        mUrl = url;

        try
        {
            ProvisionUrlParser urlParser = new ProvisionUrlParser(url);
            Map<String, String> parameters = urlParser.parseParameters();
            mJobId = parameters.get(LinkKeys.JOB_ID);
            mGuid = parameters.get(LinkKeys.GUID);
            mOtp = parameters.get(LinkKeys.OTP);
            mServerAddress = parameters.get(LinkKeys.SERVER_ADDRESS);  
        }
        catch(Exception ex)
        {
            throw new ProvisionLinkException();
        }
    }

    /**
     * Only serverAddress is validated, as a URL. The other fields are stored as given, and mUrl
     * stays null.
     */
    public ProvisionLink(String jobId, String guid, String otp, String serverAddress)
        throws ProvisionLinkException
    {
        mJobId = jobId;
        mGuid = guid;
        mOtp = otp;
        mServerAddress = serverAddress;
    
        // Check this is a valid URL
        try {
            // Built only to validate, then discarded.
            URL url = new URL(serverAddress);
        } catch (MalformedURLException error) {
            throw new ProvisionLinkException(error.getMessage());
        }
    }
}
