/*
 * Builds the command strings sent to the email agent and reads account fields back from a
 * configuration XML string. Every command shares one envelope: an XML declaration, then
 * AgentCommands and a Command element whose type attribute names the command. Values go into
 * single-quoted attributes, and the configure and user-configuration builders first pass account
 * strings through escapeXml so quotes or ampersands cannot break the markup. The parser returns
 * null instead of throwing when the input is null, malformed or has no Configuration element. All
 * methods are static and share no state.
 */
package exchange;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**Builds the XML commands for the email agent and parses its configuration XML.
 */
public final class ExchangeConfigXml {

    /**
     * This escapes the five XML special characters so a value can sit inside a single-quoted
     * attribute; for example, "a&b'c" becomes "a&amp;b&apos;c". Null input returns null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        // Each char is handled on its own, so characters outside the five special ones, surrogate
        // halves included, are copied unchanged.
        StringBuffer ret = new StringBuffer();
        for (char c : chars) {
            if (c == '&') {
                ret.append("&amp;");
            } else if (c == '<') {
                ret.append("&lt;");
            } else if (c == '>') {
                ret.append("&gt;");
            } else if (c == '\'') {
                ret.append("&apos;");
            } else if (c == '"') {
                ret.append("&quot;");
            } else {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * Parses the first Configuration element of the given XML into an account.
     * @param xml the configuration XML
     * @return the account, or null if the XML cannot be parsed
     */
    public static ExchangeAccount parseConfiguration(String xml) {
        // Null input returns before any parser is built.
        if (xml == null) return null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // A parser that lacks this feature makes setFeature throw; the exception is swallowed so
        // parsing still goes ahead, but without the DOCTYPE rejection.
        try {
            // Reject DOCTYPE declarations so no external entities are resolved
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // The parser does not support this feature
        }
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }

        // The XML arrives as characters through a StringReader, so any encoding named in its
        // declaration plays no part in decoding.
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));
        Document doc = null;
        try {
            // Parse failures print a stack trace and return null, so callers get the same null for
            // malformed XML as for XML with no Configuration element.
            doc = dBuilder.parse(is);
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        doc.getDocumentElement().normalize();
        // getElementsByTagName searches the whole tree in document order, so a Configuration
        // element at any depth matches; only the first is read and any later ones are ignored.
        NodeList configurationList = doc.getElementsByTagName("Configuration");
        Node configuration = configurationList.item(0);
        if (configuration == null) return null;
        configuration.getNodeName();
        configuration.getLocalName();
        ExchangeAccount account = null;
        if (configuration.getNodeName().equals("Configuration")) {

            account = new ExchangeAccount();
            Element elementconfiguration= (Element) configuration;
            // DOM getAttribute returns an empty string for a missing attribute, so absent fields
            // become "" rather than null.
            account.userId = elementconfiguration.getAttribute("userid");
            account.email = elementconfiguration.getAttribute("email");
            account.server = elementconfiguration.getAttribute("server");
            account.domain = elementconfiguration.getAttribute("domain");
            account.deviceId = elementconfiguration.getAttribute("deviceid");
        }

        return account;
    }


    /**
     * Produces a getpolicies command whose body is an empty GetPolicies element.
     */
    public static String getPoliciesCommand() {
        StringBuffer buff = new StringBuffer();
        String body = String.format("<GetPolicies>%s</GetPolicies>", "");
        buff.append(String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='%s'>%s</Command></AgentCommands>", "getpolicies", body));
        return buff.toString();
    }

    /**
     * The deviceid attribute comes from the deviceId parameter, not from account.deviceId. The
     * Configure body holds a SetUserConfiguration element with the EmailSyncHistory policy,
     * followed by a Policies block. allowanyservercert is always 0.
     */
    public static String buildConfigureCommand(ExchangeAccount account, String deviceId) {
        String strConfigInfo = "<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='%s'>%s</Command></AgentCommands>";
        // A sync period of 0 is sent as 1000 days
        int syncDays = account.mailNumberOfPastDaysToSync;
        if( syncDays == 0 ) syncDays = 1000;
        StringBuffer buff = new StringBuffer();

        // syncDays is an int, so it needs no escaping; for example, 14 gives value='14'.
        String GoogleAccountConfigInfo = String.format("<Policy name='%s' value='%s'/>", "EmailSyncHistory", syncDays);

        // The suppression list is a fixed comma-separated string, emitted exactly as written.
        String suppressionPolicies = String.format("<Policies>%s</Policies>", String.format("<Policy name='%s' value='%s'/>", "SetSuppressions", "101,102,103,150,151,202,225,229,230,231,232,300,301,302,303"));

        // The arguments must stay in the same order as the attributes. A null field makes
        // escapeXml return null, and String.format then writes the text "null" into the attribute.
        String body = String.format("<Configure correlationid='%s' userid='%s' email='%s' server='%s' domain='%s' deviceid='%s' allowanyservercert='0'>%s</Configure>",
                escapeXml(account.correlationId), escapeXml(account.userId), escapeXml(account.email), escapeXml(account.server), escapeXml(account.domain), escapeXml(deviceId),
                String.format("<SetUserConfiguration userid='%s'>%s</SetUserConfiguration>", escapeXml(account.userId),
                        GoogleAccountConfigInfo) + suppressionPolicies);


        buff.append(String.format(strConfigInfo, "configure", body));
        return buff.toString();
    }

    /**
     * Sends only the user-configuration part of the configure command, with the same 0-to-1000
     * sync rule. Its type attribute is "SetUserConfiguration", not lowercase.
     */
    public static String buildSetUserConfigurationCommand(ExchangeAccount account) {
        int syncDays = account.mailNumberOfPastDaysToSync;
        if( syncDays == 0 ) syncDays = 1000;
        String policy = String.format("<Policy name='%s' value='%s'/>", "EmailSyncHistory", syncDays);
        String body = String.format("<SetUserConfiguration userid='%s'>%s</SetUserConfiguration>", escapeXml(account.userId), policy);

        StringBuffer buff = new StringBuffer();
        buff.append(String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='%s'>%s</Command></AgentCommands>", "SetUserConfiguration", body));
        return buff.toString();
    }

    public static String buildWipeCommand(){
        // Formatting the empty string leaves a trailing space, giving "<wipe ></wipe>".
        String body = String.format("<wipe %s></wipe>", "");
        StringBuffer buff = new StringBuffer();
        buff.append(String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='%s'>%s</Command></AgentCommands>", "wipe", body));
        return buff.toString();
    }
}
