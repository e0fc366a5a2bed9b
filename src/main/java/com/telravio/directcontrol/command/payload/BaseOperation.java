/*
 * Holds one server command as bound by Jackson. The content setter decodes and unwraps the payload
 * before storing it as text, while the other fields are stored as given.
 */
package com.telravio.directcontrol.command.payload;

import java.io.UnsupportedEncodingException;

import org.spongycastle.cms.CMSException;
import org.spongycastle.util.encoders.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.policy6.CertificateUtils;

/**
 * Unknown JSON fields are skipped rather than failing the whole reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseOperation {
    String cmdUid;
    String generatedDate;
    String identifier;
    String operation;
    String UDID;
    String content;

    public String getCmdUid() {
        return cmdUid;
    }

    @JsonProperty(value = "cmdUid")
    public void setCmdUid(String cmdUid) {
        this.cmdUid = cmdUid;
    }

    public String getContent() {
        return content;
    }

    @JsonProperty(value = "content")
    public void setContent(String content) throws CMSException, UnsupportedEncodingException {
        // Decoding runs in order: Base64, then signed-content extraction, then UTF-16LE text.
        // getContent therefore returns decoded text, not the raw wire value. A null value throws
        // NullPointerException at the toString call.
        byte[] decoded = Base64.decode(content.toString());
        byte[] contentArray = CertificateUtils.extractSignedContent(decoded);
        String encoding = "UTF-16LE";
        this.content = new String(contentArray, encoding);
    }

    public String getGeneratedDate() {
        return generatedDate;
    }

    @JsonProperty(value = "generatedDate")
    public void setGeneratedDate(String generatedDate) {
        this.generatedDate = generatedDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    @JsonProperty(value = "identifier")
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getOperation() {
        return operation;
    }

    @JsonProperty(value = "operation")
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getUDID() {
        return UDID;
    }

    /**
     * The JSON key is upper-case UDID, matching the field name.
     */
    @JsonProperty(value = "UDID")
    public void setUDID(String UDID) {
        this.UDID = UDID;
    }
}
