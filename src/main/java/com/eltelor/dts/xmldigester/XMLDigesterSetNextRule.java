package com.eltelor.dts.xmldigester;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

/**
 * Rule to implement the SetNext action.
 */
public class XMLDigesterSetNextRule implements XMLDigesterRule {
  XMLDigester digester;
  String methodName;
  Class methodClass;
/**
 * Constructor for XMLDigesterSetNextRule.
 */
public XMLDigesterSetNextRule(XMLDigester digester, String methodName) throws Exception {
    this(digester, methodName, null);
}
public XMLDigesterSetNextRule(XMLDigester digester, String methodName, String className) throws Exception {
    this.digester = digester;
    this.methodName = methodName;
    if (className == null) {
        methodClass = null;  // use argClass when invoking method
    } else {
        try {
            methodClass = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }    
    }
}
public void start(Attributes attrs) throws Exception {
}
/**
 * Needs at least two objects on the stack: the child on top and its parent beneath it.
 */
public void end() throws Exception {
    Class argClass[] = new Class[1];
    Object args[] = new Object[1];
    try {
        // The child is popped to reach the parent, then pushed back before the call, so a create
        // rule's end can still pop it when the call fails.
        Object arg = digester.pop();
        Object target = digester.peek();
        digester.push(arg);
        // Without a class name, the lookup uses the child's exact runtime class. A method declared
        // with a superclass or interface parameter is then not found unless argclass names that
        // type.
        argClass[0] = (methodClass == null)? arg.getClass() : methodClass;
        args[0] = arg;
        Class targetClass = target.getClass();
        if (digester.getDebug())
            System.out.println("Digester: SetNext "+methodName+" in "+targetClass.getName()+" with "+arg.getClass().getName());
        Method method = targetClass.getMethod(methodName, argClass);
        method.invoke(target, args);
    } catch (Exception e) {
        // Failures are only printed, and parsing continues.
        e.printStackTrace();
    }
}
public void body(String bodyText) {
}
public void finish() {
}
}
