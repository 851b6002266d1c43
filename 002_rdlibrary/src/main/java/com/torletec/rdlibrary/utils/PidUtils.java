/*
 * A stateless string helper.
 */
package com.torletec.rdlibrary.utils;

public class PidUtils {

    /**
     * The PID_DATA XML with the text of its Skey, Hmac and Data elements (the encrypted biometric
     * payload and its keys) replaced by ****, to keep them out of the log.
     */
    public static String maskPIDXml(String pidXml) {
        // The \2 backreference ties the closing tag to the opening name, and attributes are kept,
        // so <Skey ci="2099">a+b=</Skey> becomes <Skey ci="2099">****</Skey>.
        return pidXml.replaceAll("(<(Skey|Hmac|Data)\\b[^>]*>)[^<]*(</\\2>)", "$1****$3");
    }
}
