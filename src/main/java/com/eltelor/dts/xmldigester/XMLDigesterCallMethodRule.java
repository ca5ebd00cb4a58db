/*
 * Calls a named public method of the object on top of the digester's stack, passing an element's
 * text as the only argument. start clears the saved text, body stores it, and end looks up the
 * method and invokes it.
 */
package com.eltelor.dts.xmldigester;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public class XMLDigesterCallMethodRule implements XMLDigesterRule {
  XMLDigester digester;
  String methodName;
  Class methodClass;
  String bodyText;
/**
 * Constructor for XMLDigesterCallMethodRule.
 */
public XMLDigesterCallMethodRule(XMLDigester digester, String methodName) throws Exception {
    this(digester, methodName, null);
}
public XMLDigesterCallMethodRule(XMLDigester digester, String methodName, String className) throws Exception {
    this.digester = digester;
    this.methodName = methodName;
    if (className == null) {
        methodClass = null;  // use argClass when invoking method
    } else {
        try {
            // className must be fully qualified; if it cannot be loaded, construction is aborted.
            methodClass = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }    
    }
}
public void start(Attributes attrs) throws Exception {
    bodyText = "";
}
public void body(String bodyText) throws Exception {
    this.bodyText = bodyText;
}
public void end() {
    Class argClass[] = new Class[1];
    Object args[] = new Object[1];
    try {
        Object target = digester.peek();
        // With no configured class the lookup uses String; the argument passed is always the body
        // text.
        argClass[0] = (methodClass == null)? bodyText.getClass() : methodClass;
        args[0] = bodyText;
        Class targetClass = target.getClass();
        if (digester.getDebug())
            System.out.println("Digester: CallMethod "+methodName+" in "+targetClass.getName()+" with argument '"+bodyText+"'");
        Method method = targetClass.getMethod(methodName, argClass);
        method.invoke(target, args);
    } catch (Exception e) {
        e.printStackTrace();
    }
}
public void finish() {
}
}
