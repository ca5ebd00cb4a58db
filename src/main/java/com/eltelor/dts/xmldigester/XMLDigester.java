/*
 * Maps SAX events onto rule objects registered against slash-separated element paths, and builds
 * objects on a stack that it shares with those rules. Callers register rules with the add methods,
 * then call parse, which drives the Xerces reader with this class as both content and error
 * handler. When an element starts, its matching rules get start in registration order. When it
 * ends, they get body with the element's own text and then end in reverse order, and the previous
 * path and text buffer are restored.
 */
package com.eltelor.dts.xmldigester;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.jaxp.SAXParserImpl;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDigester extends DefaultHandler {
  /**
   * Turns on the progress lines written to standard output by this class and by the rules, which
   * read it through getDebug.
   */
  private boolean debug;
  /** Stack of objects. */
  private Stack objStack;
  /** Stack of element path. */
  private Stack pathStack;
  /** Map of XML path (String) to DigesterRules. */
  private HashMap pathMap;
  /** Current element path. */
  private String elementPath;
  /** The xerces parser. */
  private XMLReader parser;
/**
 * Constructor for XMLDigester.
 */
public XMLDigester() throws Exception {
    this(false);
}
/**
 * Constructor for XMLDigester.
 * @param debug whether to print debug output
 */
public XMLDigester(boolean debug) throws Exception {
    this.debug = debug;

    objStack = new Stack();
    pathMap = new HashMap();

    SAXParserFactoryImpl factory;
    SAXParserImpl sp;
    try {
        factory = new SAXParserFactoryImpl();
        sp = (SAXParserImpl)factory.newSAXParser();
        parser = sp.getXMLReader();
        // The three features are set one after another inside a single try, so a reader that
        // rejects one leaves the later ones unset; the failure is only printed and construction
        // continues.
        try {
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
        } catch (SAXException e) {
            System.out.println("Cannot activate validation.");            
        }       
        parser.setContentHandler(this);    
        parser.setErrorHandler(this);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
/**
 * Only one mapping is kept, because each call replaces the resolver. A system id equal to entity
 * is read from the classpath resource file, relative to this package unless the name starts with a
 * slash; any other id returns null, so the reader resolves it itself.
 */
public void setEntityResolver(final String entity, final String file) throws Exception {
    try {
        parser.setEntityResolver(new EntityResolver() { 
        public InputSource resolveEntity(String publicId, String systemId) { 
            System.out.println(systemId); 
            if (systemId.equals(entity)) {
                return new InputSource(this.getClass().getResourceAsStream(file)); 
            }
            return null; 
        }
        });
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public boolean getDebug() {
    return debug;
}
/**
 * objname must be a fully qualified class name; it is loaded now, so a bad name fails at
 * registration rather than during parsing.
 */
public void addCreateObject(String path, String objname) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterCreateRule(this, objname);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public void addSetProperties(String path) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterSetPropertiesRule(this);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }

}
/**
 * At the element's end, the object below the top of the stack receives the top object through the
 * named public method, which is looked up by the top object's runtime class, or by argclass when
 * that is given.
 */
public void addSetNext(String path, String methodname) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterSetNextRule(this, methodname);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public void addSetNext(String path, String methodname, String argclass) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterSetNextRule(this, methodname, argclass);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
/**
 * At the element's end, the named public method of the top stack object is called with the
 * element's text; argclass, when given, selects which overload is looked up.
 */
public void addCallMethod(String path, String methodname) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterCallMethodRule(this, methodname);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
public void addCallMethod(String path, String methodname, String argclass) throws Exception {
    try {
        XMLDigesterRule rule = new XMLDigesterCallMethodRule(this, methodname, argclass);
        addRule(path, rule);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}
/**
 * Rules for one path keep the order in which they were added; that order sets the order of start
 * and body calls and is reversed for end calls.
 */
public void addRule(String path, XMLDigesterRule rule) {
    if (!pathMap.containsKey(path))
        pathMap.put(path, new Vector());

    Vector list = (Vector)pathMap.get(path);
    list.addElement(rule);
}
/**
 * This must be the entry point, because pathStack only exists once this method has set it up. Each
 * create rule pops its own object at end, so the result is an object left on the stack some other
 * way, such as one pushed before parsing, or null when the stack is empty.
 */
public Object parse(String fileName) throws Exception {
    if (debug)
        System.out.println("Digester: Parsing file - "+fileName);

    pathStack = new Stack();
    elementPath = "";
    try {
        parser.parse(fileName);
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
    // Runs finish on each rule of each registered path, with elementPath set to that path key
    // while it runs; the first failure is rethrown.
    Iterator iter = pathMap.keySet().iterator();
    while (iter.hasNext()) {
        elementPath = (String)iter.next();
        Vector rules = (Vector) pathMap.get(elementPath);
        for (int i=0; i<rules.size(); i++) {
            XMLDigesterRule rule = (XMLDigesterRule) rules.elementAt(i);
            try {
                rule.finish();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    if (objStack.size() > 0) {
        return objStack.pop();
    } else {
        return null;
    }
}
public void push(Object obj) {
    objStack.push(obj);
}
public Object pop() {
    return objStack.pop();
}
public Object peek() {
    return objStack.peek();
}

/**
 * Text buffer of the innermost open element; the buffers of enclosing elements wait on bodyTexts,
 * so text that follows a child element is appended to the parent's buffer again.
 */
protected StringBuffer bodyText = new StringBuffer();
protected Stack bodyTexts = new Stack();

public void processingInstruction(String target, String data) {
    if (debug)
        System.out.println("Digester: Processing instruction="+target+" "+data);
}
public void startDocument() {
    if (debug)
        System.out.println("Digester: Starting document");

    bodyText.setLength(0);
    bodyTexts.clear();
}
public void endDocument() throws SAXException {
   if (debug)
       System.out.println("Digester: Ending document");

    Iterator keys = pathMap.keySet().iterator();
    while(keys.hasNext()) {
        Vector rules = (Vector)pathMap.get(keys.next());
        for (int i=0; i<rules.size(); i++) {
            XMLDigesterRule rule = (XMLDigesterRule)rules.get(i);
            try {
                 rule.finish();
            } catch (Exception e) {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }
    }
}
public void startElement(String uri, String local, String raw, Attributes attrs) throws SAXException {
    if (debug)
        System.out.println("Digester: Starting Element="+raw);

    // The parent's partial text is saved and a fresh buffer is started, so each element's body
    // holds only its own direct text and not its children's.
    bodyTexts.push(bodyText);
    if (debug)
        System.out.println("Digester: Pushing body text '"+bodyText.toString()+"'");
        
    bodyText = new StringBuffer();
    pathStack.push(elementPath);

    // Paths join qualified names with slashes and have no leading slash: a root doc containing
    // item gives doc, then doc/item.
    elementPath = elementPath + (elementPath.equals("")?"":"/") + raw;
    if (debug) 
        System.out.println("Digester: ElementPath="+elementPath);

    Vector rules = matchRules(elementPath);    
    if (rules.size() > 0) {
        for (int i=0; i<rules.size(); i++) {
            XMLDigesterRule rule = (XMLDigesterRule)rules.elementAt(i);
            try {
                rule.start(attrs);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }
    }
}
public void characters(char[] ch, int start, int length) {
    if (debug)
        System.out.println("Digester: Characters - " + new String(ch, start, length));

    // All ISO control characters are dropped, so line breaks and tabs vanish rather than turning
    // into spaces: a, newline, b arrives as ab.
    for (int i=start; i<start+length; i++) {
        if (!Character.isISOControl(ch[i]))
            bodyText.append(ch[i]);
    }
}
public void ignorableWhitespace(char[] ch, int start, int length) {
    if (debug)
        System.out.println("Digester: Characters - " + new String(ch, start, length));
}
public void endElement(String uri, String local, String raw) throws SAXException {
    if (debug)
        System.out.println("Digester: End Element - "+raw);
    if (debug)
        System.out.println("Digester: ElementPath="+elementPath);

    Vector rules = matchRules(elementPath);
    
    // call body
    if (rules.size() > 0) {
        for (int i=0; i<rules.size(); i++) {
            XMLDigesterRule rule = (XMLDigesterRule)rules.elementAt(i);
            try {
                rule.body(bodyText.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }

        // call end in reverse order
        for (int i=rules.size()-1; i>=0; i--) {
            // Running end in reverse lets a create rule added before a set-next or call-method
            // rule at the same path pop its object only after those rules have used it.
            XMLDigesterRule rule = (XMLDigesterRule)rules.elementAt(i);
            try {
                rule.end();
            } catch (Exception e) {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }
    }

    // pop the body text
    bodyText = (StringBuffer)bodyTexts.pop();

    elementPath = (String)pathStack.pop();
}
private Vector matchRules(String path) {
    Vector rules = new Vector();
    if (pathMap.containsKey(path)) {
        return (Vector)pathMap.get(path);
    }
    
    String longKey = "";
    Iterator keys = pathMap.keySet().iterator();
    while (keys.hasNext()) {
        String key = (String)keys.next();
         if (key.startsWith("*/")) {
             if ((path.equals(key.substring(2)) || path.endsWith(key.substring(1))) && (key.length() > longKey.length())) {
                 rules = (Vector)pathMap.get(key);
                longKey = key;
             }
         }
    }
    return rules;
}
/**
 * Warnings and recoverable errors are only printed and parsing continues; fatalError prints and
 * rethrows, which ends the parse.
 */
public void warning(SAXParseException ex) {
    System.err.println("[Warning] "+getLocationString(ex)+": "+ex.getMessage());
}
public void error(SAXParseException ex) {
    System.err.println("[Error] "+getLocationString(ex)+": "+ex.getMessage());
}
public void fatalError(SAXParseException ex) throws SAXException {
    System.err.println("[Fatal Error] "+getLocationString(ex)+": "+ex.getMessage());
    throw ex;
}
/**
 * Builds file:line:column from the last segment of the system id, for example doc.xml:12:5 for an
 * id ending in /data/doc.xml; with no system id the string starts with the colon.
 */
private String getLocationString(SAXParseException ex) {
    StringBuffer location = new StringBuffer();
    String systemId = ex.getSystemId();
    if (systemId != null) {
        int index = systemId.lastIndexOf('/');
        if (index != -1)
            systemId = systemId.substring(index+1);
        location.append(systemId);
    }
    location.append(':');
    location.append(ex.getLineNumber());
    location.append(':');
    location.append(ex.getColumnNumber());
    return location.toString();
}
}
