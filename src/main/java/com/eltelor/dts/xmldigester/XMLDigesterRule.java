/*
 * Callbacks a digester rule receives: start, body and end for each matching element, then finish.
 */
package com.eltelor.dts.xmldigester;

import org.xml.sax.Attributes;

public interface XMLDigesterRule {
    public void start(Attributes attrs) throws Exception;
    public void body(String bodyText) throws Exception;
    public void end() throws Exception;
    public void finish();
}
