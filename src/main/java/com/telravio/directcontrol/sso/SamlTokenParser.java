/*
 * Decodes a Base64 SAML token into a namespace-aware DOM, checks its XML signature with the Apache
 * xml-security library, and copies selected assertion fields into a ProfileRecord. One cached
 * instance is kept per token string, and getInstance replaces it when a different token arrives,
 * so the lazily built Document always belongs to the current token. Both verifySignature and parse
 * go through getDocument, which parses once and then reuses the tree. parse picks the SAML 1.x or
 * 2.0 extraction path from the namespace of the Response element and records that version as the
 * profile status.
 */
package com.telravio.directcontrol.sso;

import android.util.Base64;
import android.util.Log;

import app.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.model.ProfileRecord;

import org.apache.xml.security.Init;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is going to be singleton. It wraps the SAML token, parses it as a DOM and set data to Profile object.
 */
final class SamlTokenParser {
    /**
     * Parser for the most recent token; getInstance swaps it out whenever it is called with a
     * different token.
     */
    private static SamlTokenParser instance = null;
    /**
     * Tree built on first use by getDocument. It stays null if decoding or parsing failed, so
     * every later call tries again.
     */
    private Document document = null;
    private String token;

    static {
        // The xml-security library must be initialised before XMLSignature or KeyInfo are used, so
        // this runs once when the class loads.
        Init.init();
    }

    private SamlTokenParser(String tokenParam) {
        this.token = tokenParam;
    }

    /**
     * Returns the cached parser when the token is equal to the cached one, so repeated calls share
     * one parsed Document. A different token gets a fresh instance, and the old tree is discarded.
     */
    public static SamlTokenParser getInstance(String token) {
        if (instance == null) {
            instance = new SamlTokenParser(token);
        }
        else if (!instance.token.equals(token)) {
            instance = new SamlTokenParser(token);
        }

        return instance;
    }

    private Document getDocument() {
        if (document == null) {
            ByteArrayInputStream bais = null;
            try {
                // DEFAULT flags accept line breaks in the Base64 text. A decode error falls into
                // the catch below and leaves document null.
                bais = new ByteArrayInputStream(Base64.decode(token, Base64.DEFAULT));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Some parsers reject this feature. The empty catch lets parsing go on without it
                // instead of failing.
                try {
                    // Reject DTDs so the token cannot pull in external entities.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Feature not supported by this parser.
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(bais);
            } catch (Exception e) {
                Log.w("SecurityTokenManager", e);
            } finally {
                // Reached on both the success and the failure path, so the stream is released
                // either way.
                IOUtils.closeQuietly(bais);
            }
        }
        return document;
    }

    /**
     * Fills the profile from a SAML 1.x document. A single-valued field is copied only when
     * exactly one matching element exists anywhere in the document. Zero or several matches leave
     * that field unset. detail is always "Response" here.
     */
    private void parseSaml1Attributes(Document document, ProfileRecord profile) {
        // Save the XML tag name as 'detail' field.
        profile.setDetail("Response");

        // The "*" namespace matches the local name under any prefix or namespace.
        NodeList assertionNodeList = document.getElementsByTagNameNS("*", "Assertion");
        if (assertionNodeList.getLength() == 1) {
            // Save the "Assertion/Issuer" as 'label' field.
            Node assertionNode = assertionNodeList.item(0);
            // In SAML 1.x the Issuer is an attribute of Assertion, not a child element as in 2.0.
            profile.setLabel(assertionNode.getAttributes().getNamedItem("Issuer").getTextContent());
        }

        NodeList authStatementNodeList = document.getElementsByTagNameNS("*", "AuthenticationStatement");
        if (authStatementNodeList.getLength() == 1) {
            // Save the "AuthenticationStatement/AuthenticationMethod" as 'note' colmn.
            Node authStatememtnNode = authStatementNodeList.item(0);
            profile.setNote(authStatememtnNode.getAttributes().getNamedItem("AuthenticationMethod").getTextContent());
        }

        NodeList nameIdentifierNodeList = document.getElementsByTagNameNS("*", "NameIdentifier");
        if (nameIdentifierNodeList.getLength() == 1) {
            // Save "NameIdentifier/(TEXT CONTENT)" as 'owner' column.
            Node nameIdentifierNode = nameIdentifierNodeList.item(0);
            profile.setOwner(nameIdentifierNode.getTextContent());
        }

        NodeList confirmationMethodList = document.getElementsByTagNameNS("*", "ConfirmationMethod");
        if (confirmationMethodList.getLength() == 1) {
            // Save "ConfimationMethod/(TEXT CONTENT)" as 'source' column.
            Node confirmationMethodNode = confirmationMethodList.item(0);
            profile.setSource(confirmationMethodNode.getTextContent());
        }

        NodeList conditionsNodeList = document.getElementsByTagNameNS("*", "Conditions");
        // hasAttribute guards the read below. The expiry instant ends up in createdAt, and it is
        // null if the text does not parse.
        if (conditionsNodeList.getLength() == 1 && ((Element)conditionsNodeList.item(0)).hasAttribute("NotOnOrAfter")) {
            Node conditionsNode = conditionsNodeList.item(0);
            String notOnOrAfter = conditionsNode.getAttributes().getNamedItem("NotOnOrAfter").getTextContent();
            Log.i("SecurityTokenManager", "Get token attributes: NotOnOrAfter=" + notOnOrAfter);
            // Save "Conditions/NotOnOrAfter" as 'createdAt' column.
            profile.setCreatedAt(parseDate(notOnOrAfter));
        }

        NodeList audienceNodeList = document.getElementsByTagNameNS("*", "Audience");
        if (audienceNodeList.getLength() == 1) {
            // Save "Audience/(TEXT CONTENT)" as 'reference' column.
            Node auidenceNode = audienceNodeList.item(0);
            profile.setReference(auidenceNode.getTextContent());
        }

        // Save all attributes as <AttributeName>, <AttributeValue> pairs into extras.
        NodeList attributeNodeList = document.getElementsByTagNameNS("*", "Attribute");
        // Each Attribute element adds one extras entry: its AttributeName mapped to the text of
        // its first AttributeValue child. An attribute with no value child adds nothing. A
        // repeated name overwrites the earlier entry, so the last one in document order wins.
        for (int i = 0; i < attributeNodeList.getLength(); i++) {
            Node attributeNode = attributeNodeList.item(i);
            String attrName = attributeNode.getAttributes().getNamedItem("AttributeName").getTextContent();
            NodeList attrValueNodeList = attributeNode.getChildNodes();
            for (int j = 0; j < attrValueNodeList.getLength(); j++) {
                // getLocalName ignores prefixes. Text and whitespace children have a null local
                // name, so they never match.
                if ("AttributeValue".equals(attrValueNodeList.item(j).getLocalName())) {
                    profile.getExtras().put(attrName, attrValueNodeList.item(j).getTextContent());
                    // Only the first value of a multi-valued attribute is kept.
                    break;
                }
            }
        }
    }

    /**
     * Fills the profile from a SAML 2.0 document. As in the 1.x path, each single-valued field
     * needs exactly one match in any namespace.
     */
    private void parseSaml2Attributes(Document document, ProfileRecord profile) {
        // Save the tag name of the signed element as 'detail' field.
        NodeList signatureList = document.getElementsByTagNameNS("*", "Signature");
        // detail records which element carries the signature. It is "Assertion" when the single
        // Signature sits directly inside an Assertion, and "Response" otherwise. With zero or
        // several signatures, detail stays unset.
        if (signatureList.getLength() == 1) {
            Node signatureNode = signatureList.item(0);
            if ("Assertion".equals(signatureNode.getParentNode().getLocalName())) {
                profile.setDetail("Assertion");
            }
            else {
                profile.setDetail("Response");
            }
        }

        NodeList issuerNodeList = document.getElementsByTagNameNS("*", "Issuer");
        // In 2.0 both Response and Assertion may contain an Issuer. Only issuers whose parent is
        // an Assertion are used, and with several assertions the last one wins.
        for (int i = 0; i < issuerNodeList.getLength(); i++) {
            Node issuerNode = issuerNodeList.item(i);
            if ("Assertion".equals(issuerNode.getParentNode().getLocalName())) {
                profile.setLabel(issuerNode.getTextContent());
            }
        }

        NodeList subjectNodeList = document.getElementsByTagNameNS("*", "NameID");
        if (subjectNodeList.getLength() == 1) {
            Node nameIdNode = subjectNodeList.item(0);
            // Save "NameID/@Format" as 'region' column.
            Node formatNode = nameIdNode.getAttributes().getNamedItem("Format");
            // Format is optional on NameID, so it is read only when present.
            if (formatNode != null) {
                profile.setRegion(formatNode.getTextContent());
            }
            // Save "NameID/(TEXT CONTENT)" as 'owner' column.
            profile.setOwner(nameIdNode.getTextContent());
        }

        NodeList subjectConfirmationNodeList = document.getElementsByTagNameNS("*", "SubjectConfirmation");
        if (subjectConfirmationNodeList.getLength() == 1) {
            Node subjectConfirmationNode = subjectConfirmationNodeList.item(0);
            // Save "SubjectConfirmation/@Method" as 'source' column.
            profile.setSource(subjectConfirmationNode.getAttributes().getNamedItem("Method").getTextContent());
        }

        NodeList subjectConfirDataNodeList = document.getElementsByTagNameNS("*", "SubjectConfirmationData");
        if (subjectConfirDataNodeList.getLength() == 1) {
            Node subjectConfirDataNode = subjectConfirDataNodeList.item(0);
            // Save "SubjectConfiramtionData/@Recipient" as 'category' column.
            profile.setCategory(subjectConfirDataNode.getAttributes().getNamedItem("Recipient").getTextContent());
        }

        NodeList conditionsNodeList = document.getElementsByTagNameNS("*", "Conditions");
        // The NotOnOrAfter expiry is parsed through parseDate and stored as createdAt.
        if (conditionsNodeList.getLength() == 1 && ((Element)conditionsNodeList.item(0)).hasAttribute("NotOnOrAfter")) {
            Node conditionsNode = conditionsNodeList.item(0);
            String notOnOrAfter = conditionsNode.getAttributes().getNamedItem("NotOnOrAfter").getTextContent();
            Log.i("SecurityTokenManager", "Get token attributes: NotOnOrAfter=" + notOnOrAfter);
            // Save "Conditions/@NotOnOrAfter" as 'createdAt' column.
            profile.setCreatedAt(parseDate(notOnOrAfter));
        }

        NodeList audienceRestrictionNodeList = document.getElementsByTagNameNS("*", "Audience");
        if (audienceRestrictionNodeList.getLength() == 1) {
            // Save "Audience/(TEXT CONTENT)" as 'reference' column.
            Node audienceRestrictionNode = audienceRestrictionNodeList.item(0);
            profile.setReference(audienceRestrictionNode.getTextContent());
        }

        NodeList authnContextNodeList = document.getElementsByTagNameNS("*", "AuthnContextClassRef");
        if (authnContextNodeList.getLength() == 1) {
            // Save "AuthnContextClassRef/(TEXT CONTENT)" as 'note' column.
            Node authnContextNode = authnContextNodeList.item(0);
            profile.setNote(authnContextNode.getTextContent());
        }

        // Save all attributes as <Name>, <AttributeValue> pairs into extras.
        NodeList attributeNodeList = document.getElementsByTagNameNS("*", "Attribute");
        for (int i = 0; i < attributeNodeList.getLength(); i++) {
            Node attributeNode = attributeNodeList.item(i);
            // Same rule as the 1.x loop, except the key comes from the Name attribute.
            String attrName = attributeNode.getAttributes().getNamedItem("Name").getTextContent();
            NodeList attrValueNodeList = attributeNode.getChildNodes();
            for (int j = 0; j < attrValueNodeList.getLength(); j++) {
                if ("AttributeValue".equals(attrValueNodeList.item(j).getLocalName())) {
                    profile.getExtras().put(attrName, attrValueNodeList.item(j).getTextContent());
                    break;
                }
            }
        }
    }

    /**
     * Parses a UTC dateTime ending in a literal Z. Input containing a dot, such as one ending in
     * ".123Z", uses the milliseconds pattern. Input ending in ":05Z" uses the seconds-only
     * pattern. An offset such as "+01:00" does not match the literal Z, so it is logged and null
     * is returned.
     */
    private Date parseDate(String strInput) {
        SimpleDateFormat formater = new SimpleDateFormat(strInput.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
        // SAML instants are UTC. Without this line the device time zone would shift the parsed
        // result.
        formater.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        Date date = null;
        try {
            date = formater.parse(strInput);
        } catch (ParseException e) {
            Log.w("SecurityTokenManager", e);
        }

        return date;
    }

    /**
     * Returns true only when the first XML-DSig Signature element validates against a key taken
     * from its own KeyInfo. Any exception, including the one caused by a document that failed to
     * parse, is logged and gives false.
     */
    public boolean verifySignature() {
        try {
            // Check Signature.
            Document document = getDocument();
            // Matches the exact XML-DSig namespace, unlike the wildcard lookups used for field
            // extraction.
            NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (nl.getLength() == 0) {
                Log.w("SecurityTokenManager", "Signature is not found.");
                return false;
            }
            Element signElement = (Element)nl.item(0);
            // The reference names the signed parent by its ID, which parsing does not register.
            Element signedElement = (Element)signElement.getParentNode();
            // ID is the SAML 2.0 name, while AssertionID and ResponseID are the SAML 1.x names.
            // Every one of them present on the signed element is registered.
            for (String idName : new String[] {"ID", "AssertionID", "ResponseID"}) {
                if (signedElement.hasAttribute(idName)) {
                    signedElement.setIdAttribute(idName, true);
                }
            }
            // The empty base URI makes same-document references resolve inside this tree.
            XMLSignature signature = new XMLSignature(signElement, "");
            KeyInfo keyInfo = signature.getKeyInfo();
            if (keyInfo == null) {
                Log.w("SecurityTokenManager", "Did not find KeyInfo");
                return false;
            }

            // An X.509 certificate in KeyInfo is used when present. A bare public key is the
            // fallback.
            X509Certificate cert = keyInfo.getX509Certificate();
            boolean valid;
            if (cert == null) {
                PublicKey pk = keyInfo.getPublicKey();
                if (pk == null) {
                    Log.w("SecurityTokenManager", "Did not find Certificate or Public Key");
                    return false;
                }
                valid = signature.checkSignatureValue(pk);
            }
            else {
                valid = signature.checkSignatureValue(cert);
            }
            if (!valid) {
                Log.w("SecurityTokenManager", "Signature value does not match.");
                return false;
            }
        } catch (Exception e) {
            Log.w("SecurityTokenManager", e);
            return false;
        }

        Log.i("SecurityTokenManager", "Token signature checked.");
        return true;
    }

    /**
     * Builds a new ProfileRecord on each call. When exactly one Response element exists, its
     * namespace sets status to 2 or 1 and selects the extraction path, and any other namespace
     * throws. A token without a Response element, or with several, returns an empty profile.
     */
    public ProfileRecord parse() {
        Document document = getDocument();
        ProfileRecord profile = new ProfileRecord();
        NodeList responseNodeList = document.getElementsByTagNameNS("*", "Response");
        if (responseNodeList.getLength() == 1) {
            Node responseNode = responseNodeList.item(0);
            String nsUri = responseNode.getNamespaceURI();

            // SAML Protocol 1.0:    urn:oasis:names:tc:SAML:1.0:protocol
            // SAML Protocol 2.0:    urn:oasis:names:tc:SAML:2.0:protocol
            if (nsUri.equals("urn:oasis:names:tc:SAML:2.0:protocol")) {
                profile.setStatus(2);
                parseSaml2Attributes(document, profile);
            }
            else if (nsUri.equals("urn:oasis:names:tc:SAML:1.0:protocol")) {
                profile.setStatus(1);
                parseSaml1Attributes(document, profile);
            }
            else {
                throw new RuntimeException("Unsupported SAML version.");
            }
        }

        return profile;
    }
}
