/*
 * Pushes a new instance of a configured class when its element starts and pops it when the element
 * ends, so rules that run between those points act on it.
 */
package com.eltelor.dts.xmldigester;

import org.xml.sax.Attributes;

public class XMLDigesterCreateRule implements XMLDigesterRule {
  XMLDigester digester;
  String objName;
  Class objClass;
/**
 * Constructor for XMLDigesterCreateRule.
 */
public XMLDigesterCreateRule(XMLDigester digester, String objname) throws Exception {
    this.digester = digester;
    objName = objname;
    try {
        objClass = Class.forName(objName);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public void start(Attributes attrs) throws Exception {
    try {
        if (digester.getDebug())
            System.out.println("Digester: Create "+objName);
        // Needs an accessible no-argument constructor; a failure is rethrown and ends the parse.
        digester.push(objClass.newInstance());
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public void body(String bodyText) {
}
public void end() {
    digester.pop();
}
public void finish() {
}
}
