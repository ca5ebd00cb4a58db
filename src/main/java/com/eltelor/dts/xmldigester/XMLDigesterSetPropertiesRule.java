/*
 * Copies each attribute of a matched element into the object on top of the digester's stack,
 * calling a one-String setter named after the attribute's qualified name.
 */
package com.eltelor.dts.xmldigester;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public class XMLDigesterSetPropertiesRule implements XMLDigesterRule {
  XMLDigester digester;

/**
 * Constructor for XMLDigesterSetPropertiesRule.
 */
public XMLDigesterSetPropertiesRule(XMLDigester digester) throws Exception {
    this.digester = digester;
}
private final Class stringClass[] = { String.class };

public void start(Attributes attrs) throws Exception {
    String args[] = new String[1];
    try {
        Object object = digester.peek();
        Class objClass = object.getClass();
        for (int i=0; i<attrs.getLength(); i++) {
            if (digester.getDebug())
                System.out.println("Digester: SetProperties "+attrs.getQName(i)+"="+attrs.getValue(i));

            String name = attrs.getQName(i);
            name = makeSetter(name);
            // Every attribute needs a public setter that takes a String; a missing one throws, the
            // exception is rethrown, and the parse ends.
            Method method = objClass.getMethod(name, stringClass);

            args[0] = attrs.getValue(i);
            method.invoke(object, args);

        }
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
/**
 * Capitalizes only the first letter: the attribute maxSize gives setMaxSize.
 */
private String makeSetter(String name) {
    return "set"+name.substring(0,1).toUpperCase()+name.substring(1,name.length());
}
public void body(String bodyText) {
}
public void end() {
}
public void finish() {
}
}
